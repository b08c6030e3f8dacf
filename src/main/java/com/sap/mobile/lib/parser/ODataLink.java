/*
 * Wraps a link element whose owner sets the base URL, schema and target collection after
 * construction. getUrl uses the base URL, and getInlineEntries passes all three on to the
 * ODataEntry objects it builds from an m:inline child.
 */
package com.sap.mobile.lib.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps an atom:link element. The href is resolved against the base URL given by the owning
 * document; entries expanded inline (m:inline) become entries of the link's target collection.
 */
public class ODataLink extends ParserDocument implements IODataLink {

	private static final long serialVersionUID = 1L;

	protected String baseUrl;

	/**
	 * Being transient, it is null after deserialization until setSchema is called again.
	 */
	protected transient IODataSchema schema;

	protected String targetCollectionId;

	public ODataLink() {
		// The element name uses the prefix prefixMapping holds for the atom namespace, the same
		// prefix ODataFeed.getLinks searches with, so links added to a feed built from JSON can be
		// found.
		super(prefixMapping.get("http://www.w3.org/2005/Atom") + ":link");
	}

	public ODataLink(ParserDocument document) {
		super(document);
	}

	@Override
	public String getRel() {
		return getAttribute("rel");
	}

	@Override
	public String getUrl() {
		String href = getAttribute("href");
		return href == null ? null : resolveUrl(baseUrl, href);
	}

	@Override
	public String getTargetCollectionId() {
		return targetCollectionId;
	}

	@Override
	public void setTargetCollectionId(String targetCollectionId) {
		this.targetCollectionId = targetCollectionId;
	}

	/**
	 * An inline feed ({@code m:inline/feed/entry}) and an inline single entry
	 * ({@code m:inline/entry}) both give a list. The entries get the link's schema, target
	 * collection and base URL.
	 */
	@Override
	public List<IODataEntry> getInlineEntries() {
		String atomNsPrefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		String meNsPrefix = prefixMapping.get("http://schemas.microsoft.com/ado/2007/08/dataservices/metadata");
		// Null, not an empty list, means there is no inline content at all; an m:inline element
		// holding nothing gives an empty list.
		if (getDocument(meNsPrefix + ":inline") == null) {
			return null;
		}
		// Both shapes are collected into one list, entries of an inline feed first, then a single
		// inline entry.
		List<IParserDocument> entryDocuments = getDocuments(meNsPrefix + ":inline", atomNsPrefix + ":feed",
				atomNsPrefix + ":entry");
		entryDocuments.addAll(getDocuments(meNsPrefix + ":inline", atomNsPrefix + ":entry"));
		List<IODataEntry> entries = new ArrayList<IODataEntry>();
		for (IParserDocument entryDocument : entryDocuments) {
			ODataEntry entry = new ODataEntry((ParserDocument) entryDocument, schema);
			if (targetCollectionId != null) {
				entry.setCollectionId(targetCollectionId);
			}
			// An entry keeps its own xml:base; only entries without one inherit the link's base
			// URL, so their relative hrefs resolve as in the enclosing document.
			if (baseUrl != null && entry.getAttribute("xml:base") == null) {
				entry.putAttribute(baseUrl, "xml:base");
			}
			entries.add(entry);
		}
		return entries;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public void setSchema(IODataSchema schema) {
		this.schema = schema;
	}
}
