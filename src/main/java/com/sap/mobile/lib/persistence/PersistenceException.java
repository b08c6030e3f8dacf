/*
 * Carries persistence failures as a message, as a wrapped cause, or as both together with an error
 * code.
 */
package com.sap.mobile.lib.persistence;

/**
 * The general exception of the persistence component. It may carry an error code which
 * identifies the cause; the code stays 0 when a constructor without one is used.
 */
public class PersistenceException extends Exception {

	private static final long serialVersionUID = 2540000000000000001L;

	/**
	 * Only the three-argument constructor sets this; the other two leave it 0, so 0 means no code
	 * was given.
	 */
	private int m_iErrorCode = 0;

	public PersistenceException(final String detailMessage) {
		super(detailMessage);
	}

	public PersistenceException(final Throwable innerException) {
		super(innerException);
	}

	public PersistenceException(final int iErrorCode, final String detailMessage, final Throwable innerException) {
		super(detailMessage, innerException);
		m_iErrorCode = iErrorCode;
	}

	public int getErrorCode() {
		return m_iErrorCode;
	}
}
