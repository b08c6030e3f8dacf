/*
 * A checked exception that carries only a message; no constructor accepts a cause.
 */
package com.sap.gwpa.proxy;

/**
 * Thrown when the service proxy cannot be initialized, e.g. when its documents cannot be loaded.
 */
public class ServiceInitializationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServiceInitializationException(String detailMessage) {
		super(detailMessage);
	}
}
