/*
 * Exposes an OpenSearchDescription document: the short name comes from its ShortName value, and
 * each Url child becomes an ODataURL that gets this description's base URL, so setBaseUrl has to
 * be called before getUrls for the templates to resolve.
 */
package com.sap.mobile.lib.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps an OpenSearchDescription document. Its Url templates are resolved against the base URL
 * of the service.
 */
public class ODataOpenSearchDescription extends ParserDocument implements IODataOpenSearchDescription {

	private static final long serialVersionUID = 1L;

	protected String baseUrl;

	/**
	 * Used by ODataServiceDocument.read, which recreates descriptions by reflection.
	 */
	public ODataOpenSearchDescription() {
		super("OpenSearchDescription");
	}

	public ODataOpenSearchDescription(ParserDocument document) {
		super(document);
	}

	@Override
	public String getShortName() {
		return getValue("ShortName");
	}

	@Override
	public List<IODataURL> getUrls() {
		List<IODataURL> urls = new ArrayList<IODataURL>();
		// New wrappers are made on each call, so a later setBaseUrl also reaches URLs fetched
		// after it.
		for (IParserDocument document : getDocuments("Url")) {
			ODataURL url = new ODataURL((ParserDocument) document);
			url.setBaseUrl(baseUrl);
			urls.add(url);
		}
		return urls;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}
}
