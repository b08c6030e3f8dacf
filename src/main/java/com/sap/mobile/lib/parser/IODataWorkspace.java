package com.sap.mobile.lib.parser;

import java.util.List;

/**
 * Interface representing a workspace of an OData service document.
 *
 */
public interface IODataWorkspace extends IParserDocument {

    /**
     * @return the sap:semantics attribute of the workspace, or null
     */
    public String getSemantics();

    /**
     * @return the atom:title of the workspace, or null
     */
    public String getTitle();

    /**
     * @return the collections of the workspace
     */
    public List<IODataCollection> getCollections();

}
