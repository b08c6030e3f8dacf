package com.sap.mobile.lib.parser;

/**
 * Interface representing an OData error document.
 *
 */
public interface IODataError extends IParserDocument {

    /**
     * @return the text of the message element
     */
    public String getMessage();

    /**
     * @return the language of the message
     */
    public String getLang();

    /**
     * @return the error code
     */
    public String getErrorCode();

}
