/*
 * Reads a collection element of a service document through attributes and child values whose names
 * are built from prefixes looked up in prefixMapping. Collections built for JSON hold only a name,
 * and getHref returns that name. The collection's URL and the URLs of its links are resolved
 * against baseUrl, which is set through setBaseUrl and saved by write as an extra line after the
 * base document. Capability flags count as true unless an attribute says "false", and setEntitySet
 * can overwrite four of them.
 */
package com.sap.mobile.lib.parser;

import com.sap.mobile.lib.persistence.PersistenceException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class stores information about an OData Collection from a navigation
 * document (Atom Service Document).
 * 
 * 
 */
public class ODataCollection extends ParserDocument implements
        IODataCollection {

    private static final long serialVersionUID = -8196002621053814850L;

    /**
     * Not part of the element; it is null until setBaseUrl or read supplies it, and it is passed
     * on to the links this class returns.
     */
    protected String baseUrl;

    /**
     * True only for the name-only constructor; it makes getHref return collectionName instead of
     * the href attribute.
     */
    protected boolean isJson;

    protected String collectionName;

    /**
     * Constructor method - creates new empty instance.
     */
    public ODataCollection() {
        // Relies on prefixMapping holding a prefix for the app namespace, for example
        // "app:collection".
        super(prefixMapping.get("http://www.w3.org/2007/app") + ":collection");
    }

    /**
     * Constructor method - creates new instance from document type.
     * 
     * @param route
     * @param value
     */
    protected ODataCollection(int[] route, String[] value) {
        super(route, value);
    }

    /**
     * Constructor method - creates new instance from document type.
     * 
     * @param document
     */
    public ODataCollection(ParserDocument document) {
        super(document);
    }

    /**
     * JSON-built collections carry only a name. getHref returns that name in place of an href
     * attribute.
     */
    public ODataCollection(String collectionName){
        // The implicit call is to the base class's no-argument constructor, so unlike the other
        // constructors no element name or document is given.
        this.collectionName = collectionName;
        isJson = true;
    }
    public String getTitle() {
        // If prefixMapping lacks the Atom namespace, string concatenation makes the lookup name
        // start with "null:".
        String prefix = prefixMapping.get("http://www.w3.org/2005/Atom");
        return getValue(prefix + ":title");
    }

    public String getMemberTitle() {
        String prefix = prefixMapping.get("http://www.sap.com/Protocols/SAPData");
        return getValue(prefix + ":member-title");
    }

    public String getSemantics() {
        return getAttribute(prefixMapping.get("http://www.sap.com/Protocols/SAPData") + ":semantics");
    }

    public String getId() {
        // The href must be non-null, because contains on a null href throws NullPointerException.
        String href = getHref();
        // Only an absolute href, one containing "://", is cut to its last segment; a relative href
        // such as "Products" is returned whole, and one ending in "/svc/Products" gives
        // "Products".
        if (href.contains("://")) {
            int prefixEnd = href.lastIndexOf('/');
            // If the href ends with "/", it is returned in full, since cutting it would leave an
            // empty id.
            if ((prefixEnd > -1) && (prefixEnd < (href.length() - 1))) {
                href = href.substring(prefixEnd + 1);
            }
        }
        return href;
    }

    public String getHref() {
        return isJson ? collectionName : getAttribute("href");
    }

    public String getUrl() {
        // The href is resolved against the base URL set by setBaseUrl, or read back by read.
        return resolveUrl(this.baseUrl, getHref());
    }

    /**
     * A missing attribute counts as true. Only "false", in any case, turns a capability off. The
     * three checks below follow the same rule.
     */
    public boolean isCreatable() {
        // For example, creatable="FALSE" gives false, while "no" or "0" still gives true.
        return !Boolean.FALSE.toString().equalsIgnoreCase(
                getAttribute(prefixMapping
                        .get("http://www.sap.com/Protocols/SAPData")
                        + ":creatable"));
    }

    public boolean isUpdatable() {
        return !Boolean.FALSE.toString().equalsIgnoreCase(
                getAttribute(prefixMapping
                        .get("http://www.sap.com/Protocols/SAPData")
                        + ":updatable"));
    }

    public boolean isDeletable() {
        return !Boolean.FALSE.toString().equalsIgnoreCase(
                getAttribute(prefixMapping
                        .get("http://www.sap.com/Protocols/SAPData")
                        + ":deletable"));
    }

    public boolean isSearchable() {
        return !Boolean.FALSE.toString().equalsIgnoreCase(
                getAttribute(prefixMapping
                        .get("http://www.sap.com/Protocols/SAPData")
                        + ":searchable"));
    }

    /**
     * Follows the same rule, but setEntitySet never writes this attribute, so it keeps whatever
     * the document held.
     */
    public boolean isFilterable() {
        return !Boolean.FALSE.toString().equalsIgnoreCase(
                getAttribute(prefixMapping
                        .get("http://www.sap.com/Protocols/SAPData")
                        + ":filterable"));
    }

    /**
     * A missing or non-numeric display-order yields 0.
     */
    public int getDisplayOrder() {
        int i = 0;
        try {
            // This attribute uses its own namespace, not the SAPData one the other flags use.
            i = Integer.parseInt(getAttribute(prefixMapping.get("http://www.sap.com/Protocols/SAPData/GenericPlayer")
                    + ":display-order"));
        } catch (Exception e) {
        }
        return i;
    }

    /**
     * Copies four capability flags as "true" or "false" text. Filterable is not copied.
     */
    public void setEntitySet(ODataEntitySet entitySet) {
        if (entitySet == null) {
            throw new IllegalArgumentException("Argument 'entitySet' must not be null");
        }
        // putAttribute takes the value first and the prefixed name second; the flags are written
        // as lowercase "true" or "false", which the is* getters read back unchanged.
        putAttribute(Boolean.toString(entitySet.isSearchable()), prefixMapping
                .get("http://www.sap.com/Protocols/SAPData")
                + ":searchable");
        putAttribute(Boolean.toString(entitySet.isDeletable()), prefixMapping
                .get("http://www.sap.com/Protocols/SAPData")
                + ":deletable");
        putAttribute(Boolean.toString(entitySet.isUpdatable()), prefixMapping
                .get("http://www.sap.com/Protocols/SAPData")
                + ":updatable");
        putAttribute(Boolean.toString(entitySet.isCreatable()), prefixMapping
                .get("http://www.sap.com/Protocols/SAPData")
                + ":creatable");
    }

    public List<IODataLink> getLinks() {
        String prefix = prefixMapping.get("http://www.w3.org/2005/Atom");
        List<IParserDocument> linkDocuments = getDocuments(prefix + ":link");
        List<IODataLink> links = new ArrayList<IODataLink>();
        Iterator<IParserDocument> iterator = linkDocuments.iterator();
        IParserDocument linkDocument;
        while (iterator.hasNext()) {
            linkDocument = iterator.next();
            ODataLink link = new ODataLink((ParserDocument) linkDocument);
            // Each link gets this collection's base URL for resolving its href.
            link.setBaseUrl(this.baseUrl);
            links.add(link);
        }
        return links;
    }

    public List<IODataIcon> getIcons() {
        String prefix = prefixMapping.get("http://www.sap.com/Protocols/SAPData");
        List<IParserDocument> iconDocuments = getDocuments(prefix
                + ":icon");
        List<IODataIcon> icons = new ArrayList<IODataIcon>();
        Iterator<IParserDocument> iterator = iconDocuments.iterator();
        IParserDocument iconDocument;
        while (iterator.hasNext()) {
            iconDocument = iterator.next();
            // Unlike links, icons get no base URL here.
            ODataIcon icon = new ODataIcon((ParserDocument) iconDocument);
            icons.add(icon);
        }
        return icons;
    }

    /**
     * Picks the first link whose rel ends with "rel#subscribe". Only the returned link gets the
     * base URL.
     */
    public IODataLink getSubscriptionLink() {
        String prefix = prefixMapping.get("http://www.w3.org/2005/Atom");
        List<IParserDocument> linkDocuments = getDocuments(prefix + ":link");
        Iterator<IParserDocument> iterator = linkDocuments.iterator();
        IParserDocument linkDocument;
        while (iterator.hasNext()) {
            linkDocument = iterator.next();
            ODataLink link = new ODataLink((ParserDocument) linkDocument);
            String rel = link.getRel();
            // Any rel ending in "rel#subscribe" matches, whatever comes before it, while a rel of
            // "subscribe" alone does not.
            if ((rel != null) && (rel.endsWith("rel#subscribe"))) {
                link.setBaseUrl(this.baseUrl);
                return link;

            }
        }
        return null;
    }

    /**
     * Unlike the subscription lookup, rel must equal "search" exactly.
     */
    public IODataLink getSearchLink() {
        String prefix = prefixMapping.get("http://www.w3.org/2005/Atom");
        List<IParserDocument> linkDocuments = getDocuments(prefix + ":link");
        Iterator<IParserDocument> iterator = linkDocuments.iterator();
        IParserDocument linkDocument;
        while (iterator.hasNext()) {
            linkDocument = iterator.next();
            ODataLink link = new ODataLink((ParserDocument) linkDocument);
            String rel = link.getRel();
            if ((rel != null) && ("search".equals(rel))) {
                link.setBaseUrl(this.baseUrl);
                return link;

            }
        }
        return null;
    }

    /**
     * Protected, so only subclasses and classes in this package set it; every URL getter reads it
     * at call time.
     */
    protected void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * The base URL is written as one line after the document, and read must consume it in that
     * same order. A null base URL is written as an empty line, which resolveUrl treats alike.
     */
    public void write(BufferedWriter writer) throws PersistenceException {
        super.write(writer);
        try {
            writer.write(this.baseUrl == null ? "" : this.baseUrl);
            writer.newLine();
        } catch (IOException ioe) {
            throw new PersistenceException(ioe);
        }
    }

    public void read(BufferedReader reader) throws PersistenceException {
        // super.read must consume exactly the lines of the base document, or the next line read
        // here will not be the base URL; a null base URL saved by write comes back as an empty
        // string, not null.
        super.read(reader);
        try {
            // At end of stream readLine returns null, leaving the base URL null.
            this.baseUrl = reader.readLine();
        } catch (IOException ioe) {
            throw new PersistenceException(ioe);
        }
    }
}
