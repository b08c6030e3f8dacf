/*
 * Exposes a FunctionImport element: name, return type and entity set come from its attributes, and
 * the call URL is the function name resolved against a base URL that the owner sets through
 * setBaseUrl.
 */
package com.sap.mobile.lib.parser;

/**
 * Wraps a FunctionImport element of an entity container.
 */
public class ODataFunctionImport extends ParserDocument implements IODataFunctionImport {

	private static final long serialVersionUID = 1L;

	protected String baseUrl;

	public ODataFunctionImport(ParserDocument document) {
		super(document);
	}

	@Override
	public String getName() {
		return getAttribute("Name");
	}

	@Override
	public String getReturnType() {
		return getAttribute("ReturnType");
	}

	@Override
	public String getEntitySet() {
		return getAttribute("EntitySet");
	}

	@Override
	public String getUrl() {
		return resolveUrl(baseUrl, getName());
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}
}
