/*
 * Returns, in a fixed order, the CREATE TABLE statements for the server and local entry caches,
 * the delta links, the meta documents and the route manager.
 */
package com.sap.mobile.lib.persistence;

import java.util.ArrayList;
import java.util.List;

/**
 * The DDL of the offline database. PersistenceManagerImpl reads rows by column index, so the
 * column order here is the order it reads; the keys make a second row with the same key replace
 * the first. The request tables are made at run time by PersistenceManagerImpl.createTable.
 */
public class SQLQueries {

    public static List<String> getDDLQueries() {
        List<String> queries = new ArrayList<String>();
        // IF NOT EXISTS lets the list run on every start without failing on tables that are
        // already there.
        queries.add("CREATE TABLE IF NOT EXISTS OData_Entry_Server (URL_KEY TEXT NOT NULL, ENTRY_ID TEXT NOT NULL, "
                + "ODATA_ENTRY BLOB, ENTITY_TYPE TEXT, TIMESTAMP TEXT, PRIMARY KEY (URL_KEY, ENTRY_ID));");
        queries.add("CREATE TABLE IF NOT EXISTS OData_Entry_Local (ENTRY_ID TEXT NOT NULL PRIMARY KEY, "
                + "ODATA_ENTRY BLOB, STATE TEXT, ENTITY_TYPE TEXT, TIMESTAMP TEXT);");
        queries.add("CREATE TABLE IF NOT EXISTS Delta_Link_Schema (URL_KEY TEXT NOT NULL PRIMARY KEY, DELTA_LINK TEXT);");
        // Because the key has two columns, documents of different types under the same URL are
        // kept as separate rows.
        queries.add("CREATE TABLE IF NOT EXISTS Meta_Document_Schema (URL_KEY TEXT NOT NULL, DOCUMENT BLOB, "
                + "DOCUMENT_TYPE INTEGER NOT NULL, PRIMARY KEY (URL_KEY, DOCUMENT_TYPE));");
        // The blob of the route manager lives in the row whose KEY RouteManagerSchema names.
        queries.add("CREATE TABLE IF NOT EXISTS Route_Manager (KEY TEXT NOT NULL PRIMARY KEY, ROUTE_MANAGER BLOB);");
        return queries;
    }
}
