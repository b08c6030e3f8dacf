/*
 * Keeps one username and password pair in a named private data vault. The single instance starts
 * the vault library on creation. Each read or write opens the vault, creating it with the given
 * password and salt if it does not exist, then unlocks it with the same pair. DataVaultException
 * is rethrown as SUPHelperException.
 */
package com.sap.gwpa.proxy.connectivity;

import android.content.Context;

import com.sybase.persistence.DataVaultException;
import com.sybase.persistence.PrivateDataVault;

/**
 * Utility class to handle application specific credentials using DataVault
 *
 */
public class DataVaultHelper {
	private final static String DATA_VAULT_NAME = "new data vault";
	private final static String USERNAME_KEY = "username";
	private final static String PASSWORD_KEY = "password";
	private static DataVaultHelper INSTANCE; 
	
	/**
	 * The context matters only on the first call; later calls return the existing instance and
	 * ignore it.
	 */
	public synchronized static DataVaultHelper getInstance(Context context) throws SUPHelperException {
		if (INSTANCE == null) {
			INSTANCE = new DataVaultHelper(context);
		}
		return INSTANCE;
	}
	
	private DataVaultHelper (Context context) throws SUPHelperException {
		initDataVault(context);
	}
	
	/**
	 * PrivateDataVault.init must run before any vault call, so the constructor calls it first.
	 */
	public void initDataVault(Context context) throws SUPHelperException {
		try {
			PrivateDataVault.init(context);
		} catch (DataVaultException dve) {
			throw new SUPHelperException(dve);
		}
	}
	
	public void saveUserCredentials ( CredentialsData credentials, String password, String salt ) throws SUPHelperException {
		try {
			PrivateDataVault dataVault = getDataVault(password, salt);
			dataVault.unlock(password, salt);
			dataVault.setString(USERNAME_KEY, credentials.getUsername());
			dataVault.setString(PASSWORD_KEY, credentials.getPassword());
		} catch (DataVaultException dve) {
			throw new SUPHelperException(dve);
		}
	}
	
	public void deleteCredentials (String password, String salt) throws SUPHelperException {
		try {
			// getDataVault never returns null: it either opens or creates the vault, so this check
			// always passes.
			PrivateDataVault dataVault = getDataVault(password, salt);
			if (dataVault != null) {
				dataVault.unlock(password, salt);
				// Nulling both entries makes isCredentialsSaved return false afterwards.
				dataVault.setString(USERNAME_KEY, null);
				dataVault.setString(PASSWORD_KEY, null);
			}
		} catch (DataVaultException dve) {
			throw new SUPHelperException(dve);
		}
		
	}
	
	/**
	 * Returns true only when both the username and the password are non-null. The lookup creates
	 * the vault if it is missing.
	 */
	public boolean isCredentialsSaved(String password, String salt) throws SUPHelperException {
		try {
			CredentialsData savedData = getUserCredentialsFromDataVault(password, salt);
			if ( savedData.getUsername() == null || savedData.getPassword() == null) {
				return false;
			} else {
				return true;
			}
		} catch (DataVaultException dve) {
			throw new SUPHelperException(dve);
		}
	}
	
	public CredentialsData getUserCredentialsFromDataVault ( String password, String salt ) throws SUPHelperException {
		try {
			PrivateDataVault dv = getDataVault(password, salt);
			dv.unlock(password, salt);
			String username = dv.getString(DataVaultHelper.USERNAME_KEY);
			String savedPassword = dv.getString(DataVaultHelper.PASSWORD_KEY);
			return new CredentialsData(username, savedPassword);
		} catch (DataVaultException dve) {
			throw new SUPHelperException(dve);
		}
	}
	
	/**
	 * A new vault takes the given password and salt, so later unlock calls must use the same pair.
	 */
	private PrivateDataVault getDataVault (String password, String salt) throws DataVaultException {
		PrivateDataVault userVault = null;
		if (PrivateDataVault.vaultExists(DataVaultHelper.DATA_VAULT_NAME)) {
			userVault = PrivateDataVault.getVault(DataVaultHelper.DATA_VAULT_NAME);	
		} else {
			userVault = PrivateDataVault.createVault(DataVaultHelper.DATA_VAULT_NAME, password, salt);
		}
		return userVault;
	}
		
}
