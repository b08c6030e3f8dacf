// Stand-in for net.sqlcipher.database.SQLiteDatabase of SQLCipher for Android (its native library cannot load on
// the JVM). It hands on to android.database.sqlite.SQLiteDatabase and keeps a salted SHA-256 hash of the key the
// database was created with in table cipher_key; opening it with another key is refused with an SQLException.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import net.sqlcipher.SQLException;

/**
 * An SQLite database that opens only with the key it was created with. SQL errors of the database
 * underneath come out as {@link SQLException}.
 */
public class SQLiteDatabase {

	public static final int CREATE_IF_NECESSARY = android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;
	public static final int CONFLICT_IGNORE = android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE;
	public static final int CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;

	private static final String KEY_TABLE = "cipher_key";

	final android.database.sqlite.SQLiteDatabase db;

	private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		this.db = db;
	}

	/** SQLite is Android's own here, so there is no native library to load. */
	public static void loadLibs(Context context) {
	}

	public static SQLiteDatabase openOrCreateDatabase(String path, String key, CursorFactory factory) {
		return openDatabase(path, key, factory, CREATE_IF_NECESSARY);
	}

	/**
	 * Opens the database at path. A database without a key record takes this key; one with a
	 * record opens only when the key hashes to it.
	 */
	public static SQLiteDatabase openDatabase(String path, String key, CursorFactory factory, int flags) {
		android.database.sqlite.SQLiteDatabase db;
		try {
			db = android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags);
		} catch (android.database.SQLException e) {
			throw wrap(e);
		}
		try {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + KEY_TABLE + " (SALT BLOB NOT NULL, HASH BLOB NOT NULL)");
			Cursor c = db.rawQuery("SELECT SALT, HASH FROM " + KEY_TABLE, null);
			try {
				if (c.moveToFirst()) {
					if (!MessageDigest.isEqual(c.getBlob(1), hash(c.getBlob(0), key))) {
						throw new SQLException("file is not a database: the key differs from the one it was created with");
					}
					return new SQLiteDatabase(db);
				}
			} finally {
				c.close();
			}
			byte[] salt = new byte[16];
			new SecureRandom().nextBytes(salt);
			ContentValues values = new ContentValues();
			values.put("SALT", salt);
			values.put("HASH", hash(salt, key));
			db.insertOrThrow(KEY_TABLE, null, values);
			return new SQLiteDatabase(db);
		} catch (RuntimeException e) {
			db.close();
			throw e instanceof android.database.SQLException ? wrap(e) : e;
		}
	}

	private static byte[] hash(byte[] salt, String key) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(salt);
			return digest.digest((key == null ? "" : key).getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static SQLException wrap(RuntimeException e) {
		SQLException error = new SQLException(e.getMessage());
		error.initCause(e);
		return error;
	}

	public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
		try {
			return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
		} catch (android.database.SQLException e) {
			throw wrap(e);
		}
	}

	public long replace(String table, String nullColumnHack, ContentValues values) {
		try {
			return db.replace(table, nullColumnHack, values);
		} catch (android.database.SQLException e) {
			throw wrap(e);
		}
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		try {
			return db.update(table, values, whereClause, whereArgs);
		} catch (android.database.SQLException e) {
			throw wrap(e);
		}
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		try {
			return db.delete(table, whereClause, whereArgs);
		} catch (android.database.SQLException e) {
			throw wrap(e);
		}
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		try {
			return db.rawQuery(sql, selectionArgs);
		} catch (android.database.SQLException e) {
			throw wrap(e);
		}
	}

	public void execSQL(String sql) {
		try {
			db.execSQL(sql);
		} catch (android.database.SQLException e) {
			throw wrap(e);
		}
	}

	/** Runs SQL as it is; SQLCipher keeps this for statements such as PRAGMA that take no bind values. */
	public void rawExecSQL(String sql) {
		execSQL(sql);
	}

	public void beginTransaction() {
		db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		db.endTransaction();
	}

	public boolean inTransaction() {
		return db.isOpen() && db.inTransaction();
	}

	public boolean isOpen() {
		return db.isOpen();
	}

	public void close() {
		db.close();
	}
}
