/*
 * Turns an icon element's href into a URL; setBaseUrl has to be called before getUrl so that a
 * relative href gets the owner's base.
 */
package com.sap.mobile.lib.parser;

/**
 * Wraps a sap:icon element; its href is resolved against the base URL of the owning document.
 */
public class ODataIcon extends ParserDocument implements IODataIcon {

	private static final long serialVersionUID = 1L;

	protected String baseUrl;

	public ODataIcon(ParserDocument document) {
		super(document);
	}

	@Override
	public String getUrl() {
		String href = getAttribute("href");
		return href == null ? null : resolveUrl(baseUrl, href);
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}
}
