package com.sap.mobile.lib.parser;

/**
 * Interface representing a collection of an OData service document.
 *
 */
public interface IODataCollection extends IParserDocument {

    /**
     * @return the atom:title of the collection
     */
    public String getTitle();

    /**
     * @return the collection id (the last segment of the href)
     */
    public String getId();

    /**
     * @return the href attribute (in a JSON service document, the entity set name)
     */
    public String getHref();

    /**
     * @return the href resolved against the service base URL
     */
    public String getUrl();

}
