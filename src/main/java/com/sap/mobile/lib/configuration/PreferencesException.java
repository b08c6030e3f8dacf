/*
 * A checked preference error built on SDMPreferencesException, so a catch of that base type also
 * catches it; it wraps either a message or a cause.
 */
package com.sap.mobile.lib.configuration;

import com.sap.mobile.lib.sdmconfiguration.SDMPreferencesException;

/**
 * Thrown by {@link IPreferences} when a preference cannot be read or written, e.g. when the
 * stored value has another type than the one asked for.
 */
public class PreferencesException extends SDMPreferencesException {

	private static final long serialVersionUID = 3220000000000000002L;

	public PreferencesException(final String detailMessage) {
		super(detailMessage);
	}

	public PreferencesException(final Throwable innerException) {
		super(innerException);
	}
}
