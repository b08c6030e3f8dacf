/*
 * Stand-in for the Sybase data vault library (com.sybase.persistence), which no registry serves:
 * thrown when a vault cannot be created, opened, unlocked, read or written.
 */
package com.sybase.persistence;

public class DataVaultException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DataVaultException(String message) {
		super(message);
	}

	public DataVaultException(String message, Throwable cause) {
		super(message, cause);
	}
}
