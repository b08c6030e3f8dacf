package com.sap.mobile.lib.parser;

import java.util.List;

/**
 * Interface representing an open search description document of a searchable collection.
 * Implementations need a public constructor without arguments, as the service document recreates
 * them by reflection when it is read back.
 *
 */
public interface IODataOpenSearchDescription extends IParserDocument {

    /**
     * @return the ShortName of the description
     */
    public String getShortName();

    /**
     * @return the Url elements, each resolved against the service base URL
     */
    public List<IODataURL> getUrls();

}
