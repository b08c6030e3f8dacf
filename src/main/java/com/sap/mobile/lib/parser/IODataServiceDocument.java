package com.sap.mobile.lib.parser;

import java.util.List;

/**
 * Interface representing an OData service document (the AtomPub service description).
 *
 */
public interface IODataServiceDocument extends IParserDocument {

    /**
     * Returns the base URL (xml:base) that relative URLs of the service are resolved against.
     *
     * @return the base URL, or null if the document has none
     */
    public String getBaseUrl();

    /**
     * Returns all collections of all workspaces of the service.
     *
     * @return the collections, in document order
     */
    public List<IODataCollection> getAllCollections();

    /**
     * Returns the schema parsed for this service, see {@link IParser#parseODataSchema(String, IODataServiceDocument)}.
     *
     * @return the schema, or null if none was set
     */
    public IODataSchema getSchema();

    /**
     * Sets the schema of this service.
     *
     * @param schema the schema
     */
    public void setSchema(IODataSchema schema);

    /**
     * Keeps the open search description of a collection.
     *
     * @param collectionId the collection the description belongs to
     * @param openSearchDescription the description
     */
    public void setOpenSearchDescription(String collectionId, IODataOpenSearchDescription openSearchDescription);

}
