/*
 * Contract for creating tables, storing, changing, querying and dropping rows described by
 * IDbSchema objects, with every operation reporting failure as PersistenceException. persistEntry
 * and deleteEntry have list counterparts.
 */
package com.sap.mobile.lib.persistence;

import android.content.ContentValues;

import com.sap.mobile.lib.persistence.dao.model.IDbSchema;

import java.util.List;

public interface IPersistenceManager {

    void persistEntry(IDbSchema dbSchema) throws PersistenceException;

    void persistEntries(List<? extends IDbSchema> list) throws PersistenceException;

    void deleteEntry(IDbSchema dbSchema) throws PersistenceException;

    void deleteEntries(List<? extends IDbSchema> list) throws PersistenceException;

    void replace(IDbSchema dbSchema) throws PersistenceException;

    void updateEntry(IDbSchema dbSchema) throws PersistenceException;

    /**
     * Follows the Android SQLite pattern: ContentValues carries new column values and each ? in
     * whereClause is bound from selectionArgs in order.
     */
    void update(IDbSchema dbSchema, ContentValues cv, String whereClause, String[] selectionArgs) throws PersistenceException;

    /**
     * Results come back as schema objects rather than a cursor, with the columns to read passed as
     * a list.
     */
    List<IDbSchema> getEntry(IDbSchema dbSchema, List<String> columns) throws PersistenceException;

    void createTable(IDbSchema dbSchema) throws PersistenceException;

    void dropEntries(IDbSchema dbSchema) throws PersistenceException;

}
