/*
 * Carries the serialised route manager as one blob, through a no-argument constructor and a
 * setter, for the single row of Route_Manager.
 */
package com.sap.mobile.lib.persistence.dao.model;

/**
 * The serialised routes of the route manager, kept as the one row of table Route_Manager whose
 * KEY is "ROUTE_MANAGER".
 */
public class RouteManagerSchema implements IDbSchema {

    private byte[] blobCloumn;

    public RouteManagerSchema() {
    }

    public byte[] getBlobCloumn() {
        return blobCloumn;
    }

    public void setBlobCloumn(byte[] blob) {
        this.blobCloumn = blob;
    }
}
