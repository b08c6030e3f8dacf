/*
 * Holds a parsed feed: the parser supplies the whole entry list, while id, title, author, update
 * time and links are read on demand from the feed document under the atom namespace prefix. Links
 * are resolved against the base URL given at construction, and getDeltaLink picks one of them by
 * its rel.
 */
package com.sap.mobile.lib.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * A feed: its atom elements (id, title, author, updated, links) come from the feed document, its
 * entries are given by the parser. A feed read from JSON has a document holding only its next and
 * delta links.
 */
public class ODataFeed extends ParserDocument implements IODataFeed {

	private static final long serialVersionUID = 1L;

	/**
	 * getEntries returns this list as it is, so changes made by a caller show in the feed.
	 */
	protected List<IODataEntry> entries;

	protected String baseUrl;

	public ODataFeed(ParserDocument document, List<IODataEntry> entries, String baseUrl) {
		super(document);
		this.entries = entries;
		this.baseUrl = baseUrl;
	}

	@Override
	public List<IODataLink> getLinks() {
		// Each call builds new ODataLink wrappers and gives each one the feed's base URL, so
		// relative hrefs resolve.
		String atomNsPrefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		List<IODataLink> links = new ArrayList<IODataLink>();
		for (IParserDocument linkDocument : getDocuments(atomNsPrefix + ":link")) {
			ODataLink link = new ODataLink((ParserDocument) linkDocument);
			link.setBaseUrl(baseUrl);
			links.add(link);
		}
		return links;
	}

	@Override
	public List<IODataEntry> getEntries() {
		return entries;
	}

	@Override
	public String getId() {
		return getValue(prefixMapping.get("http://www.w3.org/2005/Atom") + ":id");
	}

	@Override
	public String getAuthor() {
		String atomNsPrefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		return getValue(atomNsPrefix + ":author", atomNsPrefix + ":name");
	}

	@Override
	public String getLastUpdated() {
		return getValue(prefixMapping.get("http://www.w3.org/2005/Atom") + ":updated");
	}

	@Override
	public String getTitle() {
		return getValue(prefixMapping.get("http://www.w3.org/2005/Atom") + ":title");
	}

	@Override
	public IODataLink getDeltaLink() {
		for (IODataLink link : getLinks()) {
			// Only the first link whose rel is "delta" is returned; null means the feed has none.
			if ("delta".equals(link.getRel())) {
				return link;
			}
		}
		return null;
	}

	/**
	 * The ref attributes of the tombstone (deleted-entry) elements of a delta feed.
	 */
	@Override
	public List<String> getDeletedEntries() {
		List<String> refs = new ArrayList<String>();
		// Matched by the unprefixed name deleted-entry, and each ref is added as found, null
		// included.
		for (IParserDocument deleted : getDocuments("deleted-entry")) {
			refs.add(deleted.getAttribute("ref"));
		}
		return refs;
	}
}
