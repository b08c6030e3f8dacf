/*
 * Holds one OData_Entry_Server row: the serialised entry with its entity type and timestamp, all
 * fixed at construction.
 */
package com.sap.mobile.lib.persistence.dao.model;

/**
 * An OData entry as the server sent it, kept in table OData_Entry_Server under the URL it was read
 * from (URL_KEY) and its entry id (ENTRY_ID); the pair is the key of the row.
 */
public class ODataEntryServer implements IDbSchema {

    private final String urlKey;
    /**
     * The key pairs this with urlKey. So the same entry read from two URLs is kept as two rows,
     * while reading it again from one URL replaces its row.
     */
    private final String entryId;
    private final byte[] odataEntry;
    private final String entityType;
    private final String timestamp;

    public ODataEntryServer(String urlKey, String entryId, byte[] odataEntry, String entityType, String timestamp) {
        this.urlKey = urlKey;
        this.entryId = entryId;
        this.odataEntry = odataEntry;
        this.entityType = entityType;
        this.timestamp = timestamp;
    }

    public String getUrlKey() {
        return urlKey;
    }

    public String getEntryId() {
        return entryId;
    }

    public byte[] getOdataEntry() {
        return odataEntry;
    }

    public String getEntityType() {
        return entityType;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
