/*
 * Stand-in for the Sybase data vault library (com.sybase.persistence), which no registry serves:
 * a password-locked store of strings. The values are kept encrypted (AES-GCM) with a key derived
 * from the vault's password and salt (PBKDF2); the vault file holds a check value of that key, so
 * only the right password and salt unlock it.
 */
package com.sybase.persistence;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class DataVault {

	private static final Charset UTF_8 = Charset.forName("UTF-8");
	private static final String CHECK = "check";
	private static final String VALUE = "value.";

	private final File file;
	private final Properties content = new Properties();
	private SecretKeySpec key;

	/**
	 * The password rules of a vault, as the server gives them.
	 */
	public static class DVPasswordPolicy {
		private int expirationDays;
		private boolean hasDigits;
		private boolean hasLower;
		private boolean hasSpecial;
		private boolean hasUpper;
		private boolean isDefaultPasswordAllowed;
		private int lockTimeout;
		private int minLength;
		private int minUniqueChars;
		private int retryLimit;

		public int getExpirationDays() {
			return expirationDays;
		}

		public void setExpirationDays(int expirationDays) {
			this.expirationDays = expirationDays;
		}

		public boolean getHasDigits() {
			return hasDigits;
		}

		public void setHasDigits(boolean hasDigits) {
			this.hasDigits = hasDigits;
		}

		public boolean getHasLower() {
			return hasLower;
		}

		public void setHasLower(boolean hasLower) {
			this.hasLower = hasLower;
		}

		public boolean getHasSpecial() {
			return hasSpecial;
		}

		public void setHasSpecial(boolean hasSpecial) {
			this.hasSpecial = hasSpecial;
		}

		public boolean getHasUpper() {
			return hasUpper;
		}

		public void setHasUpper(boolean hasUpper) {
			this.hasUpper = hasUpper;
		}

		public boolean getIsDefaultPasswordAllowed() {
			return isDefaultPasswordAllowed;
		}

		public void setIsDefaultPasswordAllowed(boolean isDefaultPasswordAllowed) {
			this.isDefaultPasswordAllowed = isDefaultPasswordAllowed;
		}

		public int getLockTimeout() {
			return lockTimeout;
		}

		public void setLockTimeout(int lockTimeout) {
			this.lockTimeout = lockTimeout;
		}

		public int getMinLength() {
			return minLength;
		}

		public void setMinLength(int minLength) {
			this.minLength = minLength;
		}

		public int getMinUniqueChars() {
			return minUniqueChars;
		}

		public void setMinUniqueChars(int minUniqueChars) {
			this.minUniqueChars = minUniqueChars;
		}

		public int getRetryLimit() {
			return retryLimit;
		}

		public void setRetryLimit(int retryLimit) {
			this.retryLimit = retryLimit;
		}
	}

	/**
	 * Opens the vault kept in the file, locked.
	 */
	DataVault(File file) {
		this.file = file;
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				content.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new DataVaultException("The data vault cannot be read", e);
		}
	}

	/**
	 * Creates the vault in the file for the password and salt, unlocked.
	 */
	DataVault(File file, String password, String salt) {
		this.file = file;
		key = deriveKey(password, salt);
		content.setProperty(CHECK, check(key));
		save();
	}

	/**
	 * Unlocks the vault.
	 * @throws DataVaultException when password and salt are not the vault's
	 */
	public synchronized void unlock(String password, String salt) {
		SecretKeySpec candidate = deriveKey(password, salt);
		if (!MessageDigest.isEqual(check(candidate).getBytes(UTF_8), content.getProperty(CHECK, "").getBytes(UTF_8))) {
			throw new DataVaultException("The password of the data vault is wrong");
		}
		key = candidate;
	}

	public synchronized void lock() {
		key = null;
	}

	public synchronized boolean isLocked() {
		return key == null;
	}

	/**
	 * Stores the value under the name; null removes it.
	 * @throws DataVaultException when the vault is locked
	 */
	public synchronized void setString(String name, String value) {
		requireUnlocked();
		if (value == null) {
			content.remove(VALUE + name);
		} else {
			try {
				byte[] iv = new byte[12];
				new SecureRandom().nextBytes(iv);
				Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
				byte[] encrypted = cipher.doFinal(value.getBytes(UTF_8));
				byte[] stored = new byte[iv.length + encrypted.length];
				System.arraycopy(iv, 0, stored, 0, iv.length);
				System.arraycopy(encrypted, 0, stored, iv.length, encrypted.length);
				content.setProperty(VALUE + name, Base64.encodeToString(stored, Base64.NO_WRAP));
			} catch (GeneralSecurityException e) {
				throw new DataVaultException("The value cannot be encrypted", e);
			}
		}
		save();
	}

	/**
	 * @return the value stored under the name, or null
	 * @throws DataVaultException when the vault is locked
	 */
	public synchronized String getString(String name) {
		requireUnlocked();
		String stored = content.getProperty(VALUE + name);
		if (stored == null) {
			return null;
		}
		try {
			byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, bytes, 0, 12));
			return new String(cipher.doFinal(bytes, 12, bytes.length - 12), UTF_8);
		} catch (GeneralSecurityException e) {
			throw new DataVaultException("The value cannot be decrypted", e);
		}
	}

	private void requireUnlocked() {
		if (key == null) {
			throw new DataVaultException("The data vault is locked");
		}
	}

	private void save() {
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				content.store(out, null);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new DataVaultException("The data vault cannot be written", e);
		}
	}

	private static SecretKeySpec deriveKey(String password, String salt) {
		try {
			PBEKeySpec spec = new PBEKeySpec(String.valueOf(password).toCharArray(), String.valueOf(salt).getBytes(UTF_8), 10000, 256);
			return new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(), "AES");
		} catch (GeneralSecurityException e) {
			throw new DataVaultException("The key of the data vault cannot be derived", e);
		}
	}

	private static String check(SecretKeySpec key) {
		try {
			return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(key.getEncoded()), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new DataVaultException("The data vault cannot be checked", e);
		}
	}
}
