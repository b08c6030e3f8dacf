/*
 * Stores, reads and removes model records in an encrypted SQLCipher database, giving each record
 * type its own table and columns. Every public operation first checks the shared key in
 * EncryptionKeyManager, then opens the database with that key through one static helper. It builds
 * a where clause with queryBuilder from the record's key fields. Insert, update, delete and read
 * all branch on the runtime type of the IDbSchema argument; request records go to a table named by
 * the record itself, which createTable must have made first. The batch methods wrap all their rows
 * in one transaction, and every SQL failure reaches the caller as a PersistenceException.
 */
package com.sap.mobile.lib.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.sap.mobile.lib.persistence.dao.model.DeltaLinkSchema;
import com.sap.mobile.lib.persistence.dao.model.IDbSchema;
import com.sap.mobile.lib.persistence.dao.model.MetaDocumentSchema;
import com.sap.mobile.lib.persistence.dao.model.ODataEntryLocal;
import com.sap.mobile.lib.persistence.dao.model.ODataEntryServer;
import com.sap.mobile.lib.persistence.dao.model.RequestSchema;
import com.sap.mobile.lib.persistence.dao.model.RouteManagerSchema;
import com.sap.mobile.lib.supportability.ILogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Instances hold no data of their own beyond the last opened database handle. The helper is
 * static, so all instances share one open-database state and the Context of whichever instance was
 * built first.
 */
public class PersistenceManagerImpl implements IPersistenceManager {

    private static final String TAG = "Persistence";
    /**
     * Reassigned by every operation to the handle opened with the current key; the batch methods
     * read it again in their finally blocks to end the transaction.
     */
    private SQLiteDatabase db;
    private ILogger logger;
    /**
     * Shared across instances and built only once: later constructors keep the helper made with
     * the first Context, and close() on any instance closes it for all of them.
     */
    private static DatabaseHelper dbHelper;
    private static String vaultKey = "<vault-key>";

    public PersistenceManagerImpl(Context ctx, ILogger logger) throws PersistenceException {
        // The native SQLCipher libraries must be loaded before any database is opened, so this
        // runs on every construction even when the helper already exists.
        SQLiteDatabase.loadLibs(ctx);
        this.logger = logger;
        if (dbHelper == null) {
            dbHelper = new DatabaseHelper(ctx);
        }
    }

    @Override
    public void persistEntry(IDbSchema object) throws PersistenceException {
        String table = null;
        ContentValues initialValues = new ContentValues();
        if (object instanceof ODataEntryServer) {
            ODataEntryServer cs = (ODataEntryServer) object;
            initialValues.put("URL_KEY", cs.getUrlKey());
            initialValues.put("ENTRY_ID", cs.getEntryId());
            initialValues.put("ODATA_ENTRY", cs.getOdataEntry());
            initialValues.put("ENTITY_TYPE", cs.getEntityType());
            initialValues.put("TIMESTAMP", cs.getTimestamp());
            table = "OData_Entry_Server";
        } else if (object instanceof ODataEntryLocal) {
            ODataEntryLocal ds = (ODataEntryLocal) object;
            initialValues.put("ENTRY_ID", ds.getEntryId());
            initialValues.put("ODATA_ENTRY", ds.getOdataEntry());
            initialValues.put("STATE", ds.getState());
            initialValues.put("ENTITY_TYPE", ds.getEntityType());
            initialValues.put("TIMESTAMP", ds.getTimestamp());
            table = "OData_Entry_Local";
        } else if (object instanceof DeltaLinkSchema) {
            DeltaLinkSchema dt = (DeltaLinkSchema) object;
            initialValues.put("URL_KEY", dt.getUrlKey());
            initialValues.put("DELTA_LINK", dt.getDeltaLink());
            table = "Delta_Link_Schema";
        } else if (object instanceof MetaDocumentSchema) {
            MetaDocumentSchema md = (MetaDocumentSchema) object;
            initialValues.put("URL_KEY", md.getUrlKey());
            initialValues.put("DOCUMENT", md.getDocument());
            initialValues.put("DOCUMENT_TYPE", md.getDocumentType());
            table = "Meta_Document_Schema";
        } else if (object instanceof RequestSchema) {
            RequestSchema rs = (RequestSchema) object;
            // Request rows carry the blob, its id and its state; the ID column is filled by the
            // table's autoincrement.
            initialValues.put("REQUEST_BLOB", rs.getBlobCloumn());
            initialValues.put("BLOB_ID", rs.getBlobIdColumn());
            initialValues.put("STATE", rs.getStateColumn());
            table = rs.getTableName();
        }
        logger.d(TAG, "Inserting into Table : " + table);
        try {
            // The key check sits inside the try, but the catch only takes SQLException, so this
            // PersistenceException reaches the caller unchanged.
            if (EncryptionKeyManager.encryptionKey == null) {
                throw new PersistenceException("Encryption key is null, set the Encryption Key with the  API EncryptionkeyManager.setEncryptionKey ");
            }
            // Opening with the key is what decrypts the file; a wrong key surfaces from here as an
            // SQLException and is rewrapped below.
            db = dbHelper.getWritableDatabase(EncryptionKeyManager.encryptionKey);
            long result = db.insertWithOnConflict(table, null, initialValues, SQLiteDatabase.CONFLICT_REPLACE);
            logger.d(TAG, " Inserted row Id" + result);
            // SQLite returns -1 when no row was written.
            if (result == -1) {
                throw new PersistenceException("Persist Entry Failed");
            }
        } catch (SQLException e) {
            logger.d(TAG, "Error while Persisting Entry" + Arrays.toString(e.getStackTrace()));
            // Only the message is carried into the PersistenceException; the stack trace goes only
            // to the debug log above.
            throw new PersistenceException(e.getMessage());
        }
    }

    @Override
    public void persistEntries(List<? extends IDbSchema> objects) throws PersistenceException {
        try {
            String table = null;
            ContentValues initialValues = new ContentValues();
            if (EncryptionKeyManager.encryptionKey == null) {
                throw new PersistenceException("Encryption key is null, set the Encryption Key with the  API EncryptionkeyManager.setEncryptionKey ");
            }
            db = dbHelper.getWritableDatabase(EncryptionKeyManager.encryptionKey);
            // Started after the key check, so a missing key throws before any transaction is open.
            db.beginTransaction();
            for (IDbSchema object : objects) {
                // each row gets only its own columns
                initialValues.clear();
                if (object instanceof ODataEntryServer) {
                    ODataEntryServer cs = (ODataEntryServer) object;
                    initialValues.put("URL_KEY", cs.getUrlKey());
                    initialValues.put("ENTRY_ID", cs.getEntryId());
                    initialValues.put("ODATA_ENTRY", cs.getOdataEntry());
                    initialValues.put("ENTITY_TYPE", cs.getEntityType());
                    initialValues.put("TIMESTAMP", cs.getTimestamp());
                    table = "OData_Entry_Server";
                } else if (object instanceof ODataEntryLocal) {
                    ODataEntryLocal ds = (ODataEntryLocal) object;
                    initialValues.put("ENTRY_ID", ds.getEntryId());
                    initialValues.put("ODATA_ENTRY", ds.getOdataEntry());
                    initialValues.put("STATE", ds.getState());
                    initialValues.put("ENTITY_TYPE", ds.getEntityType());
                    initialValues.put("TIMESTAMP", ds.getTimestamp());
                    table = "OData_Entry_Local";
                } else if (object instanceof DeltaLinkSchema) {
                    DeltaLinkSchema dt = (DeltaLinkSchema) object;
                    initialValues.put("URL_KEY", dt.getUrlKey());
                    initialValues.put("DELTA_LINK", dt.getDeltaLink());
                    table = "Delta_Link_Schema";
                } else if (object instanceof MetaDocumentSchema) {
                    MetaDocumentSchema md = (MetaDocumentSchema) object;
                    initialValues.put("URL_KEY", md.getUrlKey());
                    initialValues.put("DOCUMENT", md.getDocument());
                    initialValues.put("DOCUMENT_TYPE", md.getDocumentType());
                    table = "Meta_Document_Schema";
                } else if (object instanceof RequestSchema) {
                    RequestSchema rs = (RequestSchema) object;
                    initialValues.put("REQUEST_BLOB", rs.getBlobCloumn());
                    initialValues.put("BLOB_ID", rs.getBlobIdColumn());
                    initialValues.put("STATE", rs.getStateColumn());
                    table = rs.getTableName();
                }
                logger.d(TAG, "Inserting into Table : " + table);
                try {
                    // Uses the same replace-on-conflict rule as persistEntry.
                    long result = db.insertWithOnConflict(table, null, initialValues, SQLiteDatabase.CONFLICT_REPLACE);
                    logger.d(TAG, " Inserted row Id" + result);
                    if (result == -1) {
                        // Thrown inside the outer try, so the generic catch below rewraps it with
                        // the same message and the whole batch rolls back.
                        throw new PersistenceException("Persist Entry Failed");
                    }
                } catch (SQLException e) {
                    logger.d(TAG, "Error while Persisting Entry" + Arrays.toString(e.getStackTrace()));
                    throw new PersistenceException(e.getMessage());

                }
            }
            // Marking success must come after the last insert; endTransaction in the finally block
            // then commits.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Catches every exception, including the PersistenceException thrown for a missing key
            // or a failed row, and rethrows its localized message as a new PersistenceException.
            throw new PersistenceException(e.getLocalizedMessage());
        } finally {
            // inTransaction is checked because db may still be left from an earlier call, or the
            // key check may have thrown before beginTransaction ran.
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    @Override
    public void deleteEntry(IDbSchema object) throws PersistenceException {
        String whereClause = null;
        String table = null;
        if (object instanceof ODataEntryServer) {
            ODataEntryServer cs = (ODataEntryServer) object;
            whereClause = queryBuilder("URL_KEY", cs.getUrlKey(), "ENTRY_ID", cs.getEntryId());
            table = "OData_Entry_Server";
        } else if (object instanceof ODataEntryLocal) {
            ODataEntryLocal ds = (ODataEntryLocal) object;
            whereClause = queryBuilder("ENTRY_ID", ds.getEntryId(), null, null);
            table = "OData_Entry_Local";
        } else if (object instanceof DeltaLinkSchema) {
            DeltaLinkSchema dt = (DeltaLinkSchema) object;
            whereClause = queryBuilder("URL_KEY", dt.getUrlKey(), null, null);
            table = "Delta_Link_Schema";
        } else if (object instanceof MetaDocumentSchema) {
            MetaDocumentSchema md = (MetaDocumentSchema) object;
            // Document type is an int, so it is compared as a quoted string: 2 becomes
            // DOCUMENT_TYPE='2'.
            whereClause = queryBuilder("URL_KEY", md.getUrlKey(), "DOCUMENT_TYPE", Integer.toString(md.getDocumentType()));
            table = "Meta_Document_Schema";
        } else if (object instanceof RequestSchema) {
            RequestSchema rs = (RequestSchema) object;
            whereClause = queryBuilder("BLOB_ID", rs.getBlobIdColumn(), null, null);
            table = rs.getTableName();
        }
        logger.d(TAG, "Deleting from Table : " + table);
        try {
            if (EncryptionKeyManager.encryptionKey == null) {
                throw new PersistenceException("Encryption key is null, set the encryption Key with the  API EncryptionkeyManager.setEncryptionKey ");
            }
            db = dbHelper.getWritableDatabase(EncryptionKeyManager.encryptionKey);
            // an entry without its key matches no row: an empty where clause would delete them all
            int result = TextUtils.isEmpty(whereClause) ? 0 : db.delete(table, whereClause, null);
            logger.d(TAG, result + "  Rows deleted");
            // Zero rows, including the skipped empty-clause case, counts as failure, so deleting a
            // record that is not stored throws.
            if (result <= 0) {
                throw new PersistenceException("Delete entry Failed");
            }
        } catch (SQLException e) {
            logger.d(TAG, "Error while Deleting Entry" + Arrays.toString(e.getStackTrace()));
            throw new PersistenceException(e.getMessage());
        }
    }

    @Override
    public void deleteEntries(List<? extends IDbSchema> objects) throws PersistenceException {
        String table = null;
        String whereClause = null;
        try {
            if (EncryptionKeyManager.encryptionKey == null) {
                throw new PersistenceException("Encryption key is null, set the encryption Key with the  API EncryptionkeyManager.setEncryptionKey ");
            }
            db = dbHelper.getWritableDatabase(EncryptionKeyManager.encryptionKey);
            db.beginTransaction();
            for (IDbSchema object : objects) {
                if (object instanceof ODataEntryServer) {
                    ODataEntryServer cs = (ODataEntryServer) object;
                    whereClause = queryBuilder("URL_KEY", cs.getUrlKey(), "ENTRY_ID", cs.getEntryId());
                    table = "OData_Entry_Server";
                } else if (object instanceof ODataEntryLocal) {
                    ODataEntryLocal ds = (ODataEntryLocal) object;
                    whereClause = queryBuilder("ENTRY_ID", ds.getEntryId(), null, null);
                    table = "OData_Entry_Local";
                } else if (object instanceof DeltaLinkSchema) {
                    DeltaLinkSchema dt = (DeltaLinkSchema) object;
                    whereClause = queryBuilder("URL_KEY", dt.getUrlKey(), null, null);
                    table = "Delta_Link_Schema";
                } else if (object instanceof MetaDocumentSchema) {
                    MetaDocumentSchema md = (MetaDocumentSchema) object;
                    whereClause = queryBuilder("URL_KEY", md.getUrlKey(), "DOCUMENT_TYPE", Integer.toString(md.getDocumentType()));
                    table = "Meta_Document_Schema";
                } else if (object instanceof RequestSchema) {
                    RequestSchema rs = (RequestSchema) object;
                    whereClause = queryBuilder("BLOB_ID", rs.getBlobIdColumn(), null, null);
                    table = rs.getTableName();
                }
                logger.d(TAG, "Deleting from Table : " + table);
                try {
                    int result = TextUtils.isEmpty(whereClause) ? 0 : db.delete(table, whereClause, null);
                    logger.d(TAG, result + "  Rows deleted");
                    if (result <= 0) {
                        // Thrown inside the transaction; the outer catch rewraps it and the
                        // finally block rolls back every earlier delete in this call.
                        throw new PersistenceException("Delete entry Failed");
                    }
                } catch (SQLException e) {
                    logger.d(TAG, "Error while Deleting Entry" + Arrays.toString(e.getStackTrace()));
                    throw new PersistenceException(e.getMessage());
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new PersistenceException(e.getLocalizedMessage());
        } finally {
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    @Override
    public void updateEntry(IDbSchema object) throws PersistenceException {
        String table = null;
        String whereClause = null;

        ContentValues initialValues = new ContentValues();
        if (object instanceof ODataEntryServer) {
            ODataEntryServer cs = (ODataEntryServer) object;
            if (cs.getUrlKey() != null) {
                initialValues.put("URL_KEY", cs.getUrlKey());
            }
            if (cs.getEntryId() != null) {
                initialValues.put("ENTRY_ID", cs.getEntryId());
            }
            if (cs.getOdataEntry() != null) {
                initialValues.put("ODATA_ENTRY", cs.getOdataEntry());
            }
            if (cs.getEntityType() != null) {
                initialValues.put("ENTITY_TYPE", cs.getEntityType());
            }
            if (cs.getTimestamp() != null) {
                initialValues.put("TIMESTAMP", cs.getTimestamp());
            }
            whereClause = queryBuilder("URL_KEY", cs.getUrlKey(), "ENTRY_ID", cs.getEntryId());
            table = "OData_Entry_Server";
        } else if (object instanceof ODataEntryLocal) {
            ODataEntryLocal ds = (ODataEntryLocal) object;
            if (ds.getEntryId() != null) {
                initialValues.put("ENTRY_ID", ds.getEntryId());
            }
            if (ds.getOdataEntry() != null) {
                initialValues.put("ODATA_ENTRY", ds.getOdataEntry());
            }
            if (ds.getState() != null) {
                initialValues.put("STATE", ds.getState());
            }
            if (ds.getEntityType() != null) {
                initialValues.put("ENTITY_TYPE", ds.getEntityType());
            }
            if (ds.getTimestamp() != null) {
                initialValues.put("TIMESTAMP", ds.getTimestamp());
            }
            whereClause = queryBuilder("ENTRY_ID", ds.getEntryId(), null, null);
            table = "OData_Entry_Local";
        } else if (object instanceof DeltaLinkSchema) {
            DeltaLinkSchema dt = (DeltaLinkSchema) object;
            if (dt.getUrlKey() != null) {
                initialValues.put("URL_KEY", dt.getUrlKey());
            }
            if (dt.getDeltaLink() != null) {
                initialValues.put("DELTA_LINK", dt.getDeltaLink());
            }
            whereClause = queryBuilder("URL_KEY", dt.getUrlKey(), null, null);
            table = "Delta_Link_Schema";
        } else if (object instanceof MetaDocumentSchema) {
            MetaDocumentSchema md = (MetaDocumentSchema) object;
            if (md.getUrlKey() != null) {
                initialValues.put("URL_KEY", md.getUrlKey());
            }
            if (md.getDocument() != null) {
                initialValues.put("DOCUMENT", md.getDocument());
            }
            // A document type of 0 counts as unset here, yet the clause below still matches
            // DOCUMENT_TYPE='0'.
            if (md.getDocumentType() != 0) {
                initialValues.put("DOCUMENT_TYPE", md.getDocumentType());
            }
            whereClause = queryBuilder("URL_KEY", md.getUrlKey(), "DOCUMENT_TYPE", Integer.toString(md.getDocumentType()));
            table = "Meta_Document_Schema";
        } else if (object instanceof RequestSchema) {
            RequestSchema rs = (RequestSchema) object;
            // Only the state of a request can change through this method; the blob and blob id
            // stay as stored.
            if (rs.getStateColumn() != null) {
                initialValues.put("STATE", rs.getStateColumn());
            }
            whereClause = queryBuilder("BLOB_ID", rs.getBlobIdColumn(), null, null);
            table = rs.getTableName();
        }
        logger.d(TAG, "Updating Table : " + table);
        try {
            if (EncryptionKeyManager.encryptionKey == null) {
                throw new PersistenceException("Encryption key is null, set the encryption Key with the  API EncryptionkeyManager.setEncryptionKey ");
            }
            db = dbHelper.getWritableDatabase(EncryptionKeyManager.encryptionKey);
            // An empty clause skips the update and yields 0, which is then reported as failure.
            long result = TextUtils.isEmpty(whereClause) ? 0 : db.update(table, initialValues, whereClause, null);
            logger.d(TAG, result + " Rows updated ");
            if (result == 0) {
                // Thrown as SQLException so the catch just below logs it and converts it into a
                // PersistenceException, the same way as a database error.
                throw new SQLException("Update Entry Failed");
            }
        } catch (SQLException e) {
            logger.d(TAG, "Error while updating Entry" + Arrays.toString(e.getStackTrace()));
            throw new PersistenceException(e.getMessage());
        }

    }

    @Override
    public void replace(IDbSchema object) throws PersistenceException {
        ContentValues initialValues = new ContentValues();
        String table = null;
        if (object instanceof RouteManagerSchema) {
            RouteManagerSchema rs = (RouteManagerSchema) object;
            initialValues.put("KEY", "ROUTE_MANAGER");
            initialValues.put("ROUTE_MANAGER", rs.getBlobCloumn());
            table = "Route_Manager";
        }
        logger.d(TAG, "replacing Table entry : " + table);
        try {
            if (EncryptionKeyManager.encryptionKey == null) {
                throw new PersistenceException("Encryption key is null, set the encryption Key with the  API EncryptionkeyManager.setEncryptionKey ");
            }
            db = dbHelper.getWritableDatabase(EncryptionKeyManager.encryptionKey);
            long result = db.replace(table, null, initialValues);
            logger.d(TAG, result + " Rows updated");
            if (result == 0) {
                throw new SQLException("Update Entry Failed");
            }
        } catch (SQLException e) {
            logger.d(TAG, "Error while updating Entry" + Arrays.toString(e.getStackTrace()));
            throw new PersistenceException(e.getMessage());
        }
    }

    @Override
    public void update(IDbSchema object, ContentValues values, String whereClause, String[] whereArgs) throws PersistenceException {
        String table = null;
        if (object instanceof RequestSchema) {
            RequestSchema rs = (RequestSchema) object;
            table = rs.getTableName();
        }
        logger.d(TAG, "Updating Table : " + table);
        try {
            if (EncryptionKeyManager.encryptionKey == null) {
                throw new PersistenceException("Encryption key is null, set the encryption Key with the  API EncryptionkeyManager.setEncryptionKey ");
            }
            db = dbHelper.getWritableDatabase(EncryptionKeyManager.encryptionKey);
            long result = db.update(table, values, whereClause, whereArgs);
            logger.d(TAG, result + " Rows updated");
            if (result == 0) {
                throw new SQLException("Update Entry Failed");
            }
        } catch (SQLException e) {
            logger.d(TAG, "Error while updating Entry" + Arrays.toString(e.getStackTrace()));
            throw new PersistenceException(e.getMessage());
        }
    }

    @Override
    public List<IDbSchema> getEntry(IDbSchema object, List<String> columns) throws PersistenceException {
        String table = null;
        String whereClause = null;
        Cursor crs = null;
        List<IDbSchema> list = null;
        if (object instanceof ODataEntryServer) {
            ODataEntryServer cs = (ODataEntryServer) object;
            whereClause = queryBuilder("URL_KEY", cs.getUrlKey(), "ENTRY_ID", cs.getEntryId());
            table = "OData_Entry_Server";
        } else if (object instanceof ODataEntryLocal) {
            ODataEntryLocal ds = (ODataEntryLocal) object;
            whereClause = queryBuilder("ENTRY_ID", ds.getEntryId(), "ENTITY_TYPE", ds.getEntityType());
            table = "OData_Entry_Local";
        } else if (object instanceof DeltaLinkSchema) {
            DeltaLinkSchema dt = (DeltaLinkSchema) object;
            whereClause = queryBuilder("URL_KEY", dt.getUrlKey(), null, null);
            table = "Delta_Link_Schema";
        } else if (object instanceof MetaDocumentSchema) {
            MetaDocumentSchema md = (MetaDocumentSchema) object;
            whereClause = queryBuilder("URL_KEY", md.getUrlKey(), "DOCUMENT_TYPE", Integer.toString(md.getDocumentType()));
            table = "Meta_Document_Schema";
        } else if (object instanceof RequestSchema) {
            RequestSchema rs = (RequestSchema) object;
            // Requests are looked up by state rather than by blob id. The order clause is appended
            // to the where text, so rows come back in ascending autoincrement ID, oldest first.
            whereClause = queryBuilder("STATE", rs.getStateColumn(), null, null);
            whereClause = whereClause + " ORDER BY ID ASC";
            table = rs.getTableName();
        } else if (object instanceof RouteManagerSchema) {
            // Reads the single fixed key that replace writes.
            whereClause = queryBuilder("KEY", "ROUTE_MANAGER", null, null);
            table = "Route_Manager";
        }
        StringBuilder cols = new StringBuilder();
        if (columns == null) {
            cols.append("*");
        } else {
            for (String col : columns) {
                cols.append(col + ",");
            }
            // Drops the trailing comma: columns A and B give "A,B". An empty, non-null list has no
            // comma, so this throws, and the generic catch reports it as a PersistenceException.
            cols.deleteCharAt(cols.lastIndexOf(","));
        }
        // Values are already quoted by queryBuilder, so the query runs with no bound arguments.
        String selectQuery = "SELECT " + cols + " FROM "
                + table + " Where " + whereClause;
        try {
            if (EncryptionKeyManager.encryptionKey == null) {
                throw new PersistenceException("Encryption key is null, set the encryption Key with the  API EncryptionkeyManager.setEncryptionKey ");
            }
            // Reads use the readable handle, which SQLCipher still opens with the same key.
            db = dbHelper.getReadableDatabase(EncryptionKeyManager.encryptionKey);
            crs = db.rawQuery(selectQuery, null);
            if (crs != null && crs.moveToFirst()) {
                RouteManagerSchema rout_schema = null;
                list = new ArrayList<>();
                // The record to build is chosen from the table name, not from the argument's type;
                // any name not listed here falls to the request branch.
                if (table.equalsIgnoreCase("OData_Entry_Server")) {
                    do {
                        list.add(new ODataEntryServer(crs.getString(0), crs.getString(1), crs.getBlob(2), crs.getString(3), crs.getString(4)));
                    } while (crs.moveToNext());
                } else if (table.equalsIgnoreCase("OData_Entry_Local")) {
                    do {
                        list.add(new ODataEntryLocal(crs.getString(0), crs.getBlob(1), crs.getString(2), crs.getString(3), crs.getString(4)));
                    } while (crs.moveToNext());
                } else if (table.equalsIgnoreCase("Delta_Link_Schema")) {
                    do {
                        list.add(new DeltaLinkSchema(crs.getString(0), crs.getString(1)));
                    } while (crs.moveToNext());
                } else if (table.equalsIgnoreCase("Meta_Document_Schema")) {
                    do {
                        // Document type is read as text and parsed, so a non-numeric value throws
                        // NumberFormatException, which the generic catch reports.
                        list.add(new MetaDocumentSchema(crs.getString(0), crs.getBlob(1), Integer.parseInt(crs.getString(2))));
                    } while (crs.moveToNext());
                } else if (table.equalsIgnoreCase("Route_Manager")) {

                    // Only the first row is read, and from it only the second column, the blob;
                    // the key column is not copied.
                    rout_schema = new RouteManagerSchema();
                    rout_schema.setBlobCloumn(crs.getBlob(1));
                    list.add(rout_schema);
                } else {
                    do {
                        // Column 0 is skipped and the first constructor argument is null; columns
                        // 1 to 3 supply the rest.
                        list.add(new RequestSchema(null, crs.getBlob(1), crs.getString(2), crs.getString(3)));
                    } while (crs.moveToNext());
                }
            }
        } catch (SQLException e) {
            logger.d(TAG, "Error while Reading Entry" + Arrays.toString(e.getStackTrace()));
            throw new PersistenceException(e.getMessage());
        } catch (Exception e) {
            logger.d(TAG, "Error while Reading Entry" + Arrays.toString(e.getStackTrace()));
            throw new PersistenceException(e.getMessage());
        } finally {
            if (crs != null) {
                // The cursor is closed on every path, including when an exception is thrown.
                crs.close();
            }
        }
        return list;
    }

    @Override
    public void dropEntries(IDbSchema object) throws PersistenceException {
        String table = null;
        if (object instanceof ODataEntryServer) {
            table = "OData_Entry_Server";
        } else if (object instanceof ODataEntryLocal) {
            table = "OData_Entry_Local";
        } else if (object instanceof DeltaLinkSchema) {
            table = "Delta_Link_Schema";
        } else if (object instanceof MetaDocumentSchema) {
            table = "Meta_Document_Schema";
        } else if (object instanceof RequestSchema) {
            RequestSchema rs = (RequestSchema) object;
            table = rs.getTableName();
        }
        try {
            if (EncryptionKeyManager.encryptionKey == null) {
                throw new PersistenceException("Encryption key is null, Set the Encryption Key with the  API EncryptionkeyManager.setEncryptionKey ");
            }
            db = dbHelper.getWritableDatabase(EncryptionKeyManager.encryptionKey);
            logger.d(TAG, "Clearing table : " + table);
            int result = db.delete(table, null, null);
            logger.d(TAG, result + " Rows deleted ");
            if (result <= 0) {
                throw new SQLException("Drop entries from table failed");
            }
        } catch (SQLException e) {
            logger.d(TAG, "Error while dropping Entries" + Arrays.toString(e.getStackTrace()));
            throw new PersistenceException(e.getMessage());
        }
    }

    @Override
    public void createTable(IDbSchema object) throws PersistenceException {
        try {
            if (object instanceof RequestSchema) {
                RequestSchema rs = (RequestSchema) object;
                if (EncryptionKeyManager.encryptionKey == null) {
                    throw new PersistenceException("Encryption key is null, set the Encryption Key with the  API EncryptionkeyManager.setEncryptionKey ");
                }
                db = dbHelper.getWritableDatabase(EncryptionKeyManager.encryptionKey);
                logger.d(TAG, "Creating table : " + rs.getTableName());
                db.rawExecSQL("CREATE TABLE IF NOT EXISTS " + rs.getTableName() + " (ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, REQUEST_BLOB BLOB NOT NULL, BLOB_ID TEXT NOT NULL UNIQUE, STATE TEXT NOT NULL );");
            }
        } catch (SQLException e) {
            logger.d(TAG, "Error while Creating Table " + Arrays.toString(e.getStackTrace()));
            throw new PersistenceException(e.getMessage());
        }
    }

    /**
     * Lists the tables whose names start with "http", wrapping each in square brackets. SQLite
     * accepts brackets as identifier quoting, so the result can be used as a table name in later
     * SQL even when it holds characters such as ':' or '/'. All other tables are left out, and the
     * list is empty when none match.
     */
    public ArrayList<String> getTableNames() throws PersistenceException {
        ArrayList<String> tableList = new ArrayList<String>();

        Cursor crs = null;
        try {
            if (EncryptionKeyManager.encryptionKey == null) {
                throw new PersistenceException("Encryption key is null, set the Encryption Key with the  API EncryptionkeyManager.setEncryptionKey ");
            }
            db = dbHelper.getReadableDatabase(EncryptionKeyManager.encryptionKey);
            crs = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
            if (crs != null && crs.moveToFirst()) {
                do {
                    // Only one column is selected, so this index is always 0.
                    String tableName = crs.getString(crs.getColumnIndex("name"));
                    if (tableName.startsWith("http")) {
                        tableList.add("["+tableName+"]");
                    }
                } while (crs.moveToNext());
            }
            logger.d(TAG, "tables" + tableList);
        } catch (SQLException e) {
            logger.d(TAG, "Error while fetching Table names" + Arrays.toString(e.getStackTrace()));
            throw new PersistenceException(e.getMessage());
        } finally {
            if (crs != null) {
                crs.close();
            }
        }
        return tableList;

    }

    /**
     * Tells whether a request table already holds a row with the record's blob id by counting the
     * matches. Returns false for any other record type, and also when the count query gives no
     * row, since cnt then stays at -1.
     */
    public boolean isRequestInserted(IDbSchema object) throws PersistenceException {

        boolean status = false;
        int cnt = -1;
        if (object instanceof RequestSchema) {
            RequestSchema rs = (RequestSchema) object;
            String table = rs.getTableName();
            String selectQuery = null;
            Cursor crs = null;
            try {
                if (EncryptionKeyManager.encryptionKey == null) {
                    throw new PersistenceException("Encryption key is null, set the Encryption Key with the  API EncryptionkeyManager.setEncryptionKey ");
                }
                db = dbHelper.getWritableDatabase(EncryptionKeyManager.encryptionKey);
                // quotes in the blob id are doubled so the value stays a string literal
                selectQuery = "SELECT  count(*) FROM " + table + " WHERE BLOB_ID='"
                        + String.valueOf(rs.getBlobIdColumn()).replaceAll("'", "''") + "'";
                logger.d(TAG, "isRequestInserted " + selectQuery);
                // String.valueOf turns a null blob id into the text "null", so the query then only
                // matches a row whose id is that text.
                crs = db.rawQuery(selectQuery, null);
                if (crs != null && crs.moveToFirst()) {
                    cnt = crs.getInt(0);
                }
                logger.d(TAG, "isRequestInserted():" + (cnt > 0));
            } catch (SQLException e) {
                logger.d(TAG, "Error while checking isRequestInserted" + Arrays.toString(e.getStackTrace()));
                throw new PersistenceException(e.getMessage());
            } finally {
                if (crs != null) {
                    crs.close();
                }
            }
            // Both -1 (no result) and 0 (no match) give false.
            status = cnt <= 0 ? false : true;
        }

        return status;
    }

    /**
     * Joins up to two key=value tests with AND, quoting each value as a string literal and
     * doubling any single quote inside it. A null value drops its test:
     * ("URL_KEY","a'b","ENTRY_ID","7") gives URL_KEY='a''b' AND ENTRY_ID='7'. With the first value
     * null it gives ENTRY_ID='7', and with both null an empty string, which the callers check for.
     * Keys are inserted as given.
     */
    private String queryBuilder(String query_key1, String query_value1, String query_key2, String query_value2) {
        boolean hasFirstCondition = false;
        StringBuilder sb = new StringBuilder();
        if (query_value1 != null) {
            hasFirstCondition = true;
            sb.append(query_key1 + "=" + "'" + query_value1.replaceAll("'", "''") + "'");
        }
        if (query_value2 != null) {
            if (hasFirstCondition) {
                sb.append(" AND ");
            }
            sb.append(query_key2 + "=" + "'" + query_value2.replaceAll("'", "''") + "'");
        }
        return sb.toString();
    }

    /**
     * Closes the shared static helper, and with it the database for every instance; later
     * operations open it again through the same helper.
     */
    public void close() {
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    /**
     * Opens odata_offline.db at version 1 and runs the schema statements when the file is first
     * created.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "odata_offline.db";
        private static final int DATABASE_VERSION = 1;
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs the DDL statements in list order, only when the database file is first created;
            // request tables come later from createTable.
            List<String> queries = SQLQueries.getDDLQueries();
            for(String query : queries) {
                db.execSQL(query);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

}
