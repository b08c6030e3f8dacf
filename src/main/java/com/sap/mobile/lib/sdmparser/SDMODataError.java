package com.sap.mobile.lib.sdmparser;

@Deprecated
public class SDMODataError extends SDMParserDocument implements
		ISDMODataError {

	private static final long serialVersionUID = -8723858353107411388L;

	public SDMODataError() {
		super("error");
	}
	 
	protected SDMODataError(int[] route, String[] value) {
		super(route, value);
	}

	public SDMODataError(SDMParserDocument document) {
		super(document);
	}

	public String getMessage() {
		return getValue("message");
	}

	public String getLang() {
		// The language is looked up together with the message element name, so it refers to the
		// message text.
		return getAttribute("message", "xml:lang");
	}
	
	public String getErrorCode() {
		return getValue("code");
	}
	
}
