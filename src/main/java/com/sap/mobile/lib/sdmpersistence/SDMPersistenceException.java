/*
 * Wraps either a cause alone or an error code, message and cause, and hands them unchanged to the
 * persistence exception.
 */
package com.sap.mobile.lib.sdmpersistence;

import com.sap.mobile.lib.persistence.PersistenceException;

/**
 * The older name of {@link PersistenceException}, kept for the sdmparser classes.
 */
public class SDMPersistenceException extends PersistenceException {

	private static final long serialVersionUID = 2540000000000000002L;

	public SDMPersistenceException(final Throwable innerException) {
		super(innerException);
	}

	/**
	 * The argument order matches the superclass constructor: code first, then detail message and
	 * cause.
	 */
	public SDMPersistenceException(final int iErrorCode, final String detailMessage, final Throwable innerException) {
		super(iErrorCode, detailMessage, innerException);
	}
}
