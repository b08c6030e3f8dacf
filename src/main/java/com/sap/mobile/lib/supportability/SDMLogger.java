package com.sap.mobile.lib.supportability;

/**
 * The older name of {@link Logger}, used by the SDM request stack. It shares the logger's
 * behaviour and its static e2eStep counter.
 */
public class SDMLogger extends Logger {
}
