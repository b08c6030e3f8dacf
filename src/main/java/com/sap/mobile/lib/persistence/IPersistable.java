/*
 * Lets an object save its own state through a buffered writer and restore it from a reader,
 * failing with PersistenceException.
 */
package com.sap.mobile.lib.persistence;

import java.io.BufferedReader;
import java.io.BufferedWriter;

/**
 * An object that writes its state to a writer and reads it back from a reader.
 */
public interface IPersistable {

	void write(BufferedWriter writer) throws PersistenceException;

	void read(BufferedReader reader) throws PersistenceException;
}
