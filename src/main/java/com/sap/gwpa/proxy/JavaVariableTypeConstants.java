/*
 * Plain string constants naming Java types; all are class simple names except INT, the primitive.
 */
package com.sap.gwpa.proxy;

/**
 * The Java type names that {@link TypeConverter#typeConvert(String)} gives for the EDM types.
 */
public interface JavaVariableTypeConstants {

	String BOOLEAN = "Boolean";
	String STRING = "String";
	String DATE = "Date";
	String BigDecimal = "BigDecimal";
	String INTEGER = "Integer";
	String LONG = "Long";
	String UUID = "UUID";
	String DOUBLE = "Double";
	/**
	 * Differs from INTEGER, which names the boxed class.
	 */
	String INT = "int";
}
