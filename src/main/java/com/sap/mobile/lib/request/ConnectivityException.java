/*
 * Checked exception that carries only a message saying why a request could not be put together.
 */
package com.sap.mobile.lib.request;

/**
 * Thrown when a request cannot be built, e.g. a batch body.
 */
public class ConnectivityException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConnectivityException(String detailMessage) {
		super(detailMessage);
	}
}
