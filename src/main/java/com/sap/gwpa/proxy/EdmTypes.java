/*
 * Maps an OData type name to its enum constant, or NOVALUE when none matches.
 */
package com.sap.gwpa.proxy;

public enum EdmTypes {
	
	String,
	Int32,
	Single,
	Double,
	Byte,
	Date,
	DateTime,
	Time,
	Boolean,
	BigDecimal,
	UInt16,
	UInt32,
	UInt64,
	NOVALUE,
	Int16,
	Int64,
	Binary,
	SByte,
	Guid,
	DateTimeOffset,
	Decimal;
	
	private static final String DOT = ".";
	
	public static EdmTypes toEdmTypes(java.lang.String typeName){
		EdmTypes ret;
		try{
			String tmpStr = typeName;
			// Keeps the text after the first dot, so "Edm.Int32" gives "Int32"; an unknown name or
			// a null name ends up in the catch.
			if (typeName.contains(DOT))
				tmpStr = typeName.substring(typeName.indexOf(DOT) +1);
			ret = valueOf(tmpStr);
		}catch(Exception e){
			ret = EdmTypes.NOVALUE;
		}
		
		return ret;
	}
}
