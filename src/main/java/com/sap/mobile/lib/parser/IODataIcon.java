package com.sap.mobile.lib.parser;

/**
 * Interface representing a sap:icon element.
 *
 */
public interface IODataIcon extends IParserDocument {

    /**
     * @return the href of the icon resolved against the base URL of the owning document
     */
    public String getUrl();

}
