/*
 * Checked exception that carries either a message or a wrapped cause.
 */
package com.sap.mobile.lib.sdmconfiguration;

/**
 * The older name of the preferences exception. {@link com.sap.mobile.lib.configuration.PreferencesException}
 * extends it, so a catch of this type also catches what the preferences throw.
 */
public class SDMPreferencesException extends Exception {

	private static final long serialVersionUID = 3220000000000000001L;

	public SDMPreferencesException(final String detailMessage) {
		super(detailMessage);
	}

	public SDMPreferencesException(final Throwable innerException) {
		super(innerException);
	}
}
