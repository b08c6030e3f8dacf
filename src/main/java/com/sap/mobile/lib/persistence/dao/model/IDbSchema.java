package com.sap.mobile.lib.persistence.dao.model;

/**
 * Marks a record of one of the persistence tables. IPersistenceManager picks the table from the
 * record's class.
 */
public interface IDbSchema {
}
