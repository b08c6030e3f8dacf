/*
 * Holds one OData_Entry_Local row: the serialised entry with its entity type and timestamp as
 * text, all fixed at construction.
 */
package com.sap.mobile.lib.persistence.dao.model;

/**
 * An OData entry made or changed on the device, kept in table OData_Entry_Local under its entry id
 * (ENTRY_ID, the key of the row) with the state of the local change.
 */
public class ODataEntryLocal implements IDbSchema {

    private final String entryId;
    private final byte[] odataEntry;
    /**
     * Stored as text in the STATE column; the values it takes are set by the code that writes the
     * row.
     */
    private final String state;
    private final String entityType;
    private final String timestamp;

    public ODataEntryLocal(String entryId, byte[] odataEntry, String state, String entityType, String timestamp) {
        this.entryId = entryId;
        this.odataEntry = odataEntry;
        this.state = state;
        this.entityType = entityType;
        this.timestamp = timestamp;
    }

    public String getEntryId() {
        return entryId;
    }

    /**
     * These bytes go to the ODATA_ENTRY blob column, and the same array is returned, not a copy.
     */
    public byte[] getOdataEntry() {
        return odataEntry;
    }

    public String getState() {
        return state;
    }

    public String getEntityType() {
        return entityType;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
