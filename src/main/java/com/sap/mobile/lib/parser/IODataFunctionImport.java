package com.sap.mobile.lib.parser;

/**
 * Interface representing a FunctionImport of an entity container.
 *
 */
public interface IODataFunctionImport extends IParserDocument {

    /**
     * @return the Name attribute
     */
    public String getName();

    /**
     * @return the ReturnType attribute, e.g. "Collection(NS.Type)", or null
     */
    public String getReturnType();

    /**
     * @return the EntitySet attribute, set when the function returns entries, or null
     */
    public String getEntitySet();

    /**
     * @return the URL of the function, its name resolved against the service base URL
     */
    public String getUrl();

}
