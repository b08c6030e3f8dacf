/*
 * Holds the connection settings of one manager, which ConnectionFactory reads for each request,
 * plus one static CSRF switch shared by every instance. The key store is transient, so a
 * serialized copy, as kept with offline requests, comes back with null certificates.
 */
package com.sap.mobile.lib.request;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;

/**
 * The connection parameters of a request manager: Basic credentials, the Accept-Language value
 * (an empty value sends none), the server certificates to trust, whether redirects are followed
 * automatically (not by default) and whether the CSRF token is fetched and sent.
 */
public class ConnectivityParameters implements IConnectivityParameters {

	private static final long serialVersionUID = 1L;

	/**
	 * Whether the CSRF token is fetched with reads and sent with modifying requests; one switch
	 * for all requests.
	 */
	public static boolean isXcsrfEnabled = false;

	private String baseUrl;
	private String language;
	private String userName;
	private String userPassword;
	private boolean autoRedirectEnabled = false;
	private transient KeyStore serverCertificates;

	public ConnectivityParameters() {
	}

	@Override
	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPassword() {
		return userPassword;
	}

	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}

	/**
	 * Writes the static flag, so calling it on any one instance changes CSRF handling for every
	 * request in the process.
	 */
	public void enableXsrf(boolean enabled) {
		isXcsrfEnabled = enabled;
	}

	public boolean isAutoRedirectEnabled() {
		return autoRedirectEnabled;
	}

	public void setAutoRedirectEnabled(boolean autoRedirectEnabled) {
		this.autoRedirectEnabled = autoRedirectEnabled;
	}

	/**
	 * Trusts the given server certificates (null entries are skipped) instead of the device's
	 * trust store.
	 */
	public void setServerCertificate(X509Certificate[] certificates) throws KeyStoreException {
		// Each call builds a new key store of the platform default type, replacing any
		// certificates set before. Loading with a null stream initialises it empty.
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try {
			keyStore.load(null, null);
		} catch (IOException e) {
			throw new KeyStoreException(e);
		} catch (GeneralSecurityException e) {
			throw new KeyStoreException(e);
		}
		// Aliases follow the array index ("server0", "server1", and so on), so skipped nulls leave
		// gaps. An empty array still yields a non-null store, so ConnectionFactory builds trust
		// managers from it instead of passing null.
		for (int i = 0; i < certificates.length; i++) {
			if (certificates[i] != null) {
				keyStore.setCertificateEntry("server" + i, certificates[i]);
			}
		}
		this.serverCertificates = keyStore;
	}

	/**
	 * @return the key store of the trusted server certificates, or null for the device's trust store
	 */
	public KeyStore getServerCertificates() {
		return serverCertificates;
	}
}
