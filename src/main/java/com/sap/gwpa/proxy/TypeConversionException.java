/*
 * Checked exception that carries only a message, for a failed type conversion.
 */
package com.sap.gwpa.proxy;

public class TypeConversionException extends Exception {

	private static final long serialVersionUID = 4998781834436590212L;

	public TypeConversionException(String detailMessage) {
		super(detailMessage);
	}
}
