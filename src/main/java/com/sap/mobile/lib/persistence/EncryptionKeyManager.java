/*
 * Supplies the passphrase for the SQLCipher database odata_offline.db and records in the private
 * "SQLCipher" preferences whether one has been generated. Only the boolean flag is persisted; the
 * key itself lives in a static field for the life of the process. The first getEncryptionKey call
 * generates a key, creates the database with it and sets the flag, and later calls return the
 * in-memory key. Once the flag is set, a new process must call setEncryptionKey before
 * getEncryptionKey. resetEncryptionKey deletes the database and clears the flag to start over.
 */
package com.sap.mobile.lib.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import net.sqlcipher.database.SQLiteDatabase;

public class EncryptionKeyManager {

	/**
	 * Shared by every caller in the process; null until a key is generated or set.
	 */
	protected static String encryptionKey = null;

	/*
	 * set the Encryption Key value for a SQL Cipher encrypted database. Throws if no key has been generated yet.
	 */
	public static void setEncryptionKey(String Key, Context context)throws PersistenceException{
		boolean keyGenerated;
		SharedPreferences settings = context.getSharedPreferences("SQLCipher",Context.MODE_PRIVATE);
		keyGenerated = settings.getBoolean("KeyAlreadyGenerated", false); 
		// A key is accepted only after getEncryptionKey has created the database and set the flag.
		if(!keyGenerated){
			throw new PersistenceException("Key is not generated ,Do call getEncryptionKey API to Generate Key");
		}
		else
		{
			encryptionKey = Key;
			
		}

	}
	/*
	 * Returns the encryption key. On first use a new key is generated, the encrypted database is created
	 * and the generation is recorded in the SQLCipher preference file.
	 */

    public static String getEncryptionKey(Context context) throws PersistenceException{
	    
		SQLiteDatabase sqliteDB = null;
		boolean keyGenerated;
		String key=null;
	    SharedPreferences settings = context.getSharedPreferences("SQLCipher",Context.MODE_PRIVATE);
		keyGenerated = settings.getBoolean("KeyAlreadyGenerated", false);
		if(keyGenerated){

		// With the flag set, nothing regenerates the key, so it must already be in memory.
		if(encryptionKey == null)
		{
			throw new PersistenceException("Encryption key is null, set the Encryption Key with the  API EncryptionkeyManager.setEncryptionKey ");

		}
			else
			{
			    key = encryptionKey;

			}
		}else{
			// get an encryption key based on the key secret and create the database
		   key = EncryptionKeyManager.generateKey("RESTSDKCACHE");
			encryptionKey = key;
			// Constructed and discarded before the database is opened.
			new PersistenceManagerImpl(context, null);
			try{
			String mypath =context.getDatabasePath("odata_offline.db").getPath();
			File dbFile = new File(mypath);
			// Creates the databases directory in case it does not exist yet, before SQLCipher
			// opens the file.
			if(!dbFile.getParentFile().exists())
				  dbFile.getParentFile().mkdirs(); 
			sqliteDB =SQLiteDatabase.openOrCreateDatabase(mypath, encryptionKey, null);
			}catch(Exception e){
				// Only the message is kept; the original exception is not attached as the cause.
				throw new PersistenceException(e.getMessage());
			}
			// The flag is set only after the database was created, so a failed attempt takes the
			// generation branch again on the next call.
			setPref("KeyAlreadyGenerated" , true , context);
			sqliteDB.close();

		}
		return key;



	}


	private static void setPref(String key, boolean val, Context context)
	{
	    SharedPreferences supliteSettings = context.getSharedPreferences("SQLCipher",Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = supliteSettings.edit();
		prefEditor.putBoolean(key, val);
		// commit writes synchronously, so the flag is stored before the caller continues; its
		// boolean result is ignored.
		prefEditor.commit();
	}
	/*
	 * Check if database contents can be properly decrypted with the current encryption key
	 */
	private static boolean checkDataBase(String mypath, String key)throws PersistenceException{
		if(encryptionKey == null)
			throw new PersistenceException("key is null");

		SQLiteDatabase checkDB = SQLiteDatabase.openDatabase(mypath, encryptionKey, null, SQLiteDatabase.CREATE_IF_NECESSARY);
		
		if(checkDB != null){
			checkDB.close();
			encryptionKey = key;
		}
		return checkDB != null ? true : false;
	}


	public static String resetEncryptionKey(Context context)throws PersistenceException{
		context.deleteDatabase("odata_offline.db");
		// Clearing the flag sends the following getEncryptionKey through the generation branch,
		// producing a new key and a fresh database.
		setPref("KeyAlreadyGenerated" , false , context);	
		return EncryptionKeyManager.getEncryptionKey(context);


	}
	protected static String generateKey(String passphrase) {



		// 8-byte Salt
		int PBE_SALT_LENGTH = 8;
		byte[] salt = new byte[PBE_SALT_LENGTH];
		SecureRandom random = new SecureRandom();
		random.nextBytes(salt);
		String stringKey = "";
		try {



			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

			// Higher iterations are more secure but slower
			int iterations = 1024;
			// A 256-bit length gives 32 bytes, which Base64.DEFAULT encodes as 44 characters
			// followed by a newline.
			KeySpec spec = new PBEKeySpec(passphrase.toCharArray(), salt, iterations, 256);

			SecretKey key = factory.generateSecret(spec);
			SecretKey kspec =new SecretKeySpec(key.getEncoded(), "AES");
			stringKey = Base64.encodeToString(kspec.getEncoded(),Base64.DEFAULT);




		} catch (NoSuchAlgorithmException exception) {

			// Both exceptions are printed, not rethrown, so the caller receives stringKey
			// unchanged from its initial value.
			exception.printStackTrace();

		} catch (InvalidKeySpecException exception) {

			exception.printStackTrace();

		}
		return stringKey;
	}
}
