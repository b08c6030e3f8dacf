// Stand-in for net.sqlcipher.SQLException of SQLCipher for Android (its native library cannot load on the JVM).
package net.sqlcipher;

/**
 * An error of the encrypted database: a refused key, or an SQL error of the database underneath.
 */
public class SQLException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SQLException(String error) {
		super(error);
	}
}
