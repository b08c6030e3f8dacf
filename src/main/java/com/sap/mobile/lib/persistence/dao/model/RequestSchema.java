/*
 * Carries one row of a request table between callers and the persistence manager. The table name
 * travels beside the column values, so one class serves every request table.
 */
package com.sap.mobile.lib.persistence.dao.model;

/**
 * A queued request, kept in the request table named by tableName (made by
 * IPersistenceManager.createTable): the serialised request (REQUEST_BLOB), its blob id (BLOB_ID,
 * unique) and its STATE.
 */
public class RequestSchema implements IDbSchema {

    /**
     * Names the table the row goes to; it is not a column of the row.
     */
    private String tableName;
    private byte[] blobCloumn;
    private String blobIdColumn;
    private String stateColumn;

    /**
     * Leaves every field null, to be filled through the setters before use.
     */
    public RequestSchema() {
    }

    public RequestSchema(String tableName, byte[] blob, String blobId, String state) {
        this.tableName = tableName;
        this.blobCloumn = blob;
        // blobId becomes BLOB_ID, which must be unique within its table.
        this.blobIdColumn = blobId;
        this.stateColumn = state;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public byte[] getBlobCloumn() {
        return blobCloumn;
    }

    public void setBlobCloumn(byte[] blob) {
        this.blobCloumn = blob;
    }

    public String getBlobIdColumn() {
        return blobIdColumn;
    }

    public void setBlobIdColumn(String blobId) {
        this.blobIdColumn = blobId;
    }

    public String getStateColumn() {
        return stateColumn;
    }

    public void setStateColumn(String state) {
        this.stateColumn = state;
    }
}
