// Stand-in for net.sqlcipher.database.SQLiteOpenHelper of SQLCipher for Android (its native library cannot load on
// the JVM): opens the named database under the app's database folder through the stand-in SQLiteDatabase, so a
// key other than the one the database was created with is refused.
package net.sqlcipher.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import java.io.File;

/**
 * Opens an encrypted database, creating it with {@link #onCreate} or bringing it to the version
 * with {@link #onUpgrade}. The open database is kept for the key it was opened with.
 */
public abstract class SQLiteOpenHelper {

	private final Context context;
	private final String name;
	private final CursorFactory factory;
	private final int version;
	private SQLiteDatabase database;
	private String databaseKey;

	public SQLiteOpenHelper(Context context, String name, CursorFactory factory, int version) {
		this.context = context;
		this.name = name;
		this.factory = factory;
		this.version = version;
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	public synchronized SQLiteDatabase getWritableDatabase(String key) {
		if (database != null && database.isOpen() && (key == null ? databaseKey == null : key.equals(databaseKey))) {
			return database;
		}
		File path = context.getDatabasePath(name);
		path.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path.getPath(), key, factory);
		int current = db.db.getVersion();
		if (current != version) {
			db.beginTransaction();
			try {
				if (current == 0) {
					onCreate(db);
				} else {
					onUpgrade(db, current, version);
				}
				db.db.setVersion(version);
				db.setTransactionSuccessful();
			} catch (RuntimeException e) {
				db.endTransaction();
				db.close();
				throw e;
			}
			db.endTransaction();
		}
		if (database != null) {
			database.close();
		}
		database = db;
		databaseKey = key;
		return db;
	}

	public synchronized SQLiteDatabase getReadableDatabase(String key) {
		return getWritableDatabase(key);
	}

	public synchronized void close() {
		if (database != null) {
			database.close();
			database = null;
			databaseKey = null;
		}
	}
}
