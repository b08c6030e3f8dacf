/*
 * A checked exception for cache failures; one constructor takes only a message, and the other also
 * keeps the underlying cause.
 */
package com.sap.mobile.lib.cache;

/**
 * The exception thrown by the cache component (see {@link ICache}).
 */
public class CacheException extends Exception {

	private static final long serialVersionUID = 1L;

	public CacheException(final String detailMessage) {
		super(detailMessage);
	}

	public CacheException(final String detailMessage, final Throwable innerException) {
		super(detailMessage, innerException);
	}
}
