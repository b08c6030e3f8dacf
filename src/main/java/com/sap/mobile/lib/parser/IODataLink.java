package com.sap.mobile.lib.parser;

import java.util.List;

/**
 * Interface representing an atom:link element of an entry, feed or collection.
 *
 */
public interface IODataLink extends IParserDocument {

    /**
     * @return the rel attribute, or null
     */
    public String getRel();

    /**
     * @return the href attribute resolved against the base URL of the owning document
     */
    public String getUrl();

    /**
     * @return the entity set a related-data link leads to, or null if not resolved
     */
    public String getTargetCollectionId();

    /**
     * Sets the entity set a related-data link leads to.
     *
     * @param targetCollectionId the entity set name
     */
    public void setTargetCollectionId(String targetCollectionId);

    /**
     * Returns the entries expanded inline (m:inline) in this link.
     *
     * @return the inline entries; an empty list for an empty inline feed, null if the link has no
     *         m:inline element
     */
    public List<IODataEntry> getInlineEntries();

}
