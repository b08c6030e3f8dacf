/*
 * Gives the code, message text and message language of an error document, whether it wraps an XML
 * error element or was filled in by ODataParser from a JSON error object.
 */
package com.sap.mobile.lib.parser;

public class ODataError extends ParserDocument implements
		IODataError {

	private static final long serialVersionUID = -8723858353107411388L;

	public ODataError() {
		super("error");
	}
	 
	protected ODataError(int[] route, String[] value) {
		super(route, value);
	}

	public ODataError(ParserDocument document) {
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
