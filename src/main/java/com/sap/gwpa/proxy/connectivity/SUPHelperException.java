/*
 * Checked exception thrown by SUPHelper, either chaining an SMPException as cause or carrying a
 * message with the failure text.
 */
package com.sap.gwpa.proxy.connectivity;

public class SUPHelperException extends Exception {

	private static final long serialVersionUID = 1L;

	public SUPHelperException() {

	}

	public SUPHelperException(String message) {
		super(message);
	}

	public SUPHelperException(String message, Throwable throwable) {
		super(message, throwable);
	}

	public SUPHelperException(Throwable throwable) {
		super(throwable);
	}
	
	
	
}
