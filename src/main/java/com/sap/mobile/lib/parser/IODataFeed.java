package com.sap.mobile.lib.parser;

import java.util.List;

/**
 * Interface representing an Feed in an OData feed.
 *
 *
 */
public interface IODataFeed {

    /**
     * Get a list of all links in the feed.
     *
     * @return Returns links
     */
    public List<IODataLink> getLinks();

    /**
     * Get a list of all the entries in the feed
     *
     * @return Returns the entries.
     */
    public List<IODataEntry> getEntries();

    /**
     * Get the value of id from the ODataDocument.
     *
     * @return Returns the id.
     */
    public String getId();

    /**
     * Get the value of the author from the feed.
     *
     * @return Returns the author.
     */
    public String getAuthor();

    /**
     * Get the last updated of the feed.
     *
     * @return Returns the last updated timestamp.
     */
    public String getLastUpdated();

    /**
     * Get the feed title.
     *
     * @return Returns the title of the feed.
     */
    public String getTitle();

    /**
     * Get the deltaLink of the feed.
     *
     * @return Returns the deltaLink of the feed.
     */
    public IODataLink getDeltaLink();

    /**
     * @return the entries that have been deleted
     */
    public List<String> getDeletedEntries();

}
