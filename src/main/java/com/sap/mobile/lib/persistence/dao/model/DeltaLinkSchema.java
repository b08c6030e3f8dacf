/*
 * Holds one Delta_Link_Schema row, the feed URL and its delta link, both set only at construction
 * and never changed.
 */
package com.sap.mobile.lib.persistence.dao.model;

/**
 * The delta link of a feed, kept in table Delta_Link_Schema under the feed's URL (URL_KEY, the key
 * of the row).
 */
public class DeltaLinkSchema implements IDbSchema {

    private final String urlKey;
    private final String deltaLink;

    public DeltaLinkSchema(String urlKey, String deltaLink) {
        this.urlKey = urlKey;
        this.deltaLink = deltaLink;
    }

    public String getUrlKey() {
        return urlKey;
    }

    public String getDeltaLink() {
        return deltaLink;
    }
}
