/*
 * Checked exception for the authentication phase. The constructors take a message, a cause or both
 * and pass them straight to Exception.
 */
package com.sap.gwpa.proxy.connectivity.authenticators;

/**
 * Signals that error has occurred in the authenticating phase of a query.
 */
public class AuthenticatingException extends Exception {

	private static final long serialVersionUID = -500427099589856698L;

	public AuthenticatingException(String msg, Throwable cause) {
		super(msg,cause);
	}

	public AuthenticatingException(Throwable cause) {
		super(cause);
	}

	public AuthenticatingException(String msg) {
		super(msg);
	}
}
