/*
 * Stand-in for the Sybase data vault library (com.sybase.persistence), which no registry serves:
 * the application's own data vaults, kept as files under its files directory.
 */
package com.sybase.persistence;

import android.content.Context;

import java.io.File;

public class PrivateDataVault extends DataVault {

	private static File directory;

	private PrivateDataVault(File file) {
		super(file);
	}

	private PrivateDataVault(File file, String password, String salt) {
		super(file, password, salt);
	}

	/**
	 * Prepares the vaults of the application of the context.
	 */
	public static synchronized void init(Context context) {
		File dir = new File(context.getFilesDir(), "datavault");
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new DataVaultException("The data vault directory cannot be created");
		}
		directory = dir;
	}

	public static synchronized boolean vaultExists(String name) {
		return file(name).isFile();
	}

	/**
	 * @return the vault of the name, locked
	 */
	public static synchronized PrivateDataVault getVault(String name) {
		if (!vaultExists(name)) {
			throw new DataVaultException("There is no data vault " + name);
		}
		return new PrivateDataVault(file(name));
	}

	/**
	 * @return a new vault of the name for the password and salt, unlocked
	 */
	public static synchronized PrivateDataVault createVault(String name, String password, String salt) {
		if (vaultExists(name)) {
			throw new DataVaultException("The data vault " + name + " exists already");
		}
		return new PrivateDataVault(file(name), password, salt);
	}

	private static File file(String name) {
		if (directory == null) {
			throw new DataVaultException("The data vaults are not initialized");
		}
		return new File(directory, name.replaceAll("[^A-Za-z0-9._-]", "_") + ".vault");
	}
}
