package com.sap.mobile.lib.request;

import com.sap.mobile.lib.supportability.ILogger;
import com.sap.mobile.lib.supportability.Logger;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * -----------------------------------------------------------------------------
 * 
 * @class HttpsTrustManager
 * 
 */
public class HttpsTrustManager implements X509TrustManager, X509KeyManager 
{

    /** The Constant TAG. */
    protected static final String TAG = "Connectivity";
    
	/**  object of appListner. */
	protected static TrustManagerListener s_oAppListener = null;

	/** The s_b inited. */
	private static boolean s_bInited = false;
	
	/** The s_o instance. */
	private static HttpsTrustManager s_oInstance = null;


	// Trust manager objects
	/** The m_o default trust manager. */
	private X509TrustManager m_oDefaultTrustManager;
	
	/** The m_o default key manager. */
	private X509KeyManager m_oDefaultKeyManager;
	
	
	 /** The m_logger. */
	 private ILogger mLogger = new Logger();	



	
	/**
	 * Constructor
	 * 
	 * @param trustManagers the trust managers
	 * @throws GeneralSecurityException if no default trust manager or key manager is found
	 */
	public HttpsTrustManager(final TrustManager[] trustManagers) throws GeneralSecurityException
	{
			// The platform factory is initialised even when the caller supplies trust managers,
			// though only the null case uses it.
			final TrustManagerFactory oTMF = 
				TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

			// Using null here initialises the TMF with the default trust store
			oTMF.init ((KeyStore)null);

			// walk all trust managers, we want an X509TrustManager...
			m_oDefaultTrustManager = null;
			
			// Only the first supplied trust manager is used; it must be an X509TrustManager or the
			// cast throws, and an empty array throws ArrayIndexOutOfBoundsException.
			if (trustManagers != null) {
			  // client application sets its own trust manager.
			   m_oDefaultTrustManager = (X509TrustManager) trustManagers[0];
			} else {
				// If several X509 trust managers are returned, the last one is kept.
				for (final javax.net.ssl.TrustManager oTM : oTMF.getTrustManagers()) {
					if (oTM instanceof X509TrustManager) {
						m_oDefaultTrustManager = (X509TrustManager) oTM;
						mLogger.i(TAG,"Loaded default device trust store");
					}
				}
				if (m_oDefaultTrustManager == null) {
					throw new GeneralSecurityException("No default trust manager found");
				}
			}

			final KeyManagerFactory oKMF =
				KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

			//Device does not have the key store.
			m_oDefaultKeyManager = null;
			// Initialised with a null key store, so this key manager is kept only to answer the
			// server-alias and client-alias lookups delegated to it below.
			oKMF.init(null, null);
			// walk all key managers, we want an X509KeyManager...
			for (final KeyManager oKM : oKMF.getKeyManagers()) {
				if (oKM instanceof X509KeyManager) {
					m_oDefaultKeyManager = (X509KeyManager) oKM;
				}
			}
			if (m_oDefaultKeyManager == null) {
				throw new GeneralSecurityException("No default key manager found");
			} 
		}

	

	/* (non-Javadoc)
	 * @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[],
	 * java.lang.String)
	 */
	@Override
	public void checkClientTrusted(final X509Certificate[] aoChain, final String sAuthType)
		throws CertificateException
	{
		try {
			m_oDefaultTrustManager.checkClientTrusted(aoChain, sAuthType);

		} catch (final CertificateException x) {
			// The underlying reason is appended to the message after a newline rather than chained
			// as the cause.
			throw (new CertificateException("Connection could not be extablished: "
				+ "Client certificate was not trusted" + "\n" + x.getMessage()));
		}
	}

	/* (non-Javadoc)
	 * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[],
	 * java.lang.String)
	 */
	@Override
	public void checkServerTrusted(final X509Certificate[] chain, final String sAuthType)
		throws CertificateException
	{
		try
		{
			// The device trust store is tried first; the application listener is consulted only
			// when that check throws.
			m_oDefaultTrustManager.checkServerTrusted(chain, sAuthType); //$NON-NLS-1$
		}
		catch (final CertificateException x)
		{
			mLogger.i("SDMConnectivity","Device doesnt contain the necessary CA certificate, call back to app made for the user to accept");
			// With no listener registered an untrusted chain is always rejected; a listener
			// returning true lets the method return normally and the chain is accepted.
			if ( s_oAppListener != null )
			{
				if ( !s_oAppListener.checkServerTrusted(chain ) ) 
				{
					mLogger.e("SDMConnectivity","Server certificate not accepted by the user on call back");
					throw new CertificateException ("Connection could not be extablished: "
						+ "Server certificate was not trusted" + "\n" + x.getMessage());
				}
			}
			else
			{
					mLogger.e("SDMConnectivity","Server certificate not accepted by the user on call back");
					throw new CertificateException ("Connection could not be extablished: "
						+ "Server certificate was not trusted" + "\n" + x.getMessage());
			}
		}
	}


	/* (non-Javadoc)
	 * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
	 */
	@Override
	public X509Certificate[] getAcceptedIssuers()
	{
		return m_oDefaultTrustManager.getAcceptedIssuers();
	}

	/**
	 * -----------------------------------------------------------------------------
	 * 
	 * @class HttpsClientCertInfo
	 * 
	 *        This class holds information about a client certificate
	 * 
	 */
	public static class HttpsClientCertInfo
	{
		/**
		 * Instantiates a new https client cert info.
		 * 
		 * @param xcer
		 *        the xcer
		 * @param pk
		 *        the pk
		 */
		public HttpsClientCertInfo(final X509Certificate xcer, final PrivateKey pk)
		{
			this.X509Certificate = xcer;
			this.PrivateKey = pk;
		}

		/** Certificate to be sent to server in SSL negotiation. */
		protected X509Certificate X509Certificate;

		/** Associated private key. */
		protected PrivateKey PrivateKey;
	}
	
		/**
		 * This interface represents the Listener used to call back into host application to determine trust status of
		 * server certificate
		 */
		public interface TrustManagerListener
	{
		/**
		 * Check server trusted.
		 * 
		 * @param chain
		 *        the chain
		 * @return true, if successful
		 */
		boolean checkServerTrusted(X509Certificate[] chain );
	}

	/**
	 * Interface used to call back into host application to return client certificates that should be used
	 */
	public interface ClientCertListener
	{
		 /**
	   	 * Gets the client certificate.
	   	 * 
	   	 * @param sAlias
	   	 *        the s alias
	   	 * @return the client certificate
	   	 */
	   	HttpsClientCertInfo getClientCertificate(String sAlias);
	}

	/**
	 * Used to get the client certificate's alias
	 * @param keyType 
	 *        - key algorithm type name(s), ordered with the most-preferred key type first
	 * @param issuers 
	 *        - list of acceptable CA issuer subject names or null if it does not matter which issuers are used.
	 * @param socket
	 *       The socket
	 * @return the client certificate's alias
	 */
	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket)
	{
		// The alias is not looked up in any key store. It is "Unknown" without issuers, otherwise
		// each X500 issuer name followed by "|", e.g. "CN=A" and "CN=B" give "CN=A|CN=B|".
		// Non-X500 principals are skipped, so the result can be an empty string.
		String sAlias;
		mLogger.i(TAG,"Call back from transport layer for client certificate");
		if ( issuers == null )
		{
			sAlias = "Unknown";
		}
		else
		{
			sAlias = "";
			for ( int i = 0; i < issuers.length; i++ )
			{
				if ( issuers[i] instanceof X500Principal )
				{
					final X500Principal oPrince =  (X500Principal) issuers[i];
					final String sName = oPrince.getName();
					sAlias += sName + "|"; //$NON-NLS-1$
				}
			}
		}
		return sAlias;
	}

	/**
	 * Choose server alias.
	 * 
	 * @param keyType
	 *        the key type
	 * @param issuers
	 *        the issuers
	 * @param socket
	 *        the socket
	 * @return the string
	 */
	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
	{
		return (m_oDefaultKeyManager.chooseServerAlias(keyType, issuers, socket));
	}

	/* (non-Javadoc)
	 * @see javax.net.ssl.X509KeyManager#getCertificateChain(java.lang.String)
	 */
	@Override
	public X509Certificate[] getCertificateChain(String alias)
	{
		X509Certificate[] aocReturn = null;

		mLogger.i(TAG,"Call back to return client certificate to the transport layer");
		// Any exception while fetching the certificate is logged and null is returned.
		try
		{
			final X509Certificate oClientCert = getClientX509Certificate(alias);

			if ( oClientCert != null )
			{
				mLogger.i(TAG,"Received a client certificate from the application");
				aocReturn = new X509Certificate[]
				{
					oClientCert
				};
			}
		}
		catch (final Exception x)
		{
			// Occurs when no client certificate info has been provided by the application
			mLogger.e(TAG,"ClientCertificates: Exception thrown retrieving client certificate:" + x);
		}

		return (aocReturn);
	}

	/**
	 * Gets the client x509 certificate.
	 * 
	 * @param sAlias
	 *        the s alias
	 * @return the client x509 certificate
	 */
	private X509Certificate getClientX509Certificate(final String sAlias)
	{
		// The alias is ignored; like getClientPrivatekey, the listener is asked only while nothing
		// is cached. If the listener is missing, throws or returns null, this dereference throws,
		// which getCertificateChain turns into null.
		if ( s_oLastClientCertInfo == null )
		{
			callAppClientCertificateListener(sAlias);
		}
		return s_oLastClientCertInfo.X509Certificate;
	}

	/* (non-Javadoc)
	 * @see javax.net.ssl.X509KeyManager#getClientAliases(java.lang.String, java.security.Principal[])
	 */
	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers)
	{
		return (m_oDefaultKeyManager.getClientAliases(keyType, issuers));
	}

	 /** The c_o app listener. */
 	protected static ClientCertListener c_oAppListener = null;
 	
 	 /** The s_o last client cert info. */
 	 public static HttpsClientCertInfo s_oLastClientCertInfo = null;
	
	/* (non-Javadoc)
	 * @see javax.net.ssl.X509KeyManager#getPrivateKey(java.lang.String)
	 */
	@Override
	public PrivateKey getPrivateKey(String alias)
	{
		PrivateKey clientPrivatekey =null;
		mLogger.i(TAG,"Call back to return client certificate to the transport layer");
		// Any failure on the listener path is swallowed and null is returned.
		try{
			clientPrivatekey=getClientPrivatekey(alias);
		}catch (Exception ee) {
			try {
				throw new Exception("Client certificate error: No or invalid client certificate provided.");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return clientPrivatekey;
		
	}

	/* (non-Javadoc)
	 * @see javax.net.ssl.X509KeyManager#getServerAliases(java.lang.String, java.security.Principal[])
	 */
	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers)
	{

		return (m_oDefaultKeyManager.getServerAliases(keyType, issuers));
	}
	
	/**
	 * Gets the client privatekey.
	 * 
	 * @param sAlias
	 *        the s alias
	 * @return the client privatekey
	 */
	private PrivateKey getClientPrivatekey(final String sAlias)
	{
		// The listener is asked only while nothing is cached; afterwards the cached info is reused
		// for every alias.
		if ( s_oLastClientCertInfo == null )
		{
			callAppClientCertificateListener(sAlias);
		}
		// If the listener is missing, throws or returns null, this dereference throws and
		// getPrivateKey returns null.
		return s_oLastClientCertInfo.PrivateKey;
	}

	/**
	 * Call app client certificate listener.
	 * 
	 * @param alias
	 *        the alias
	 */
	private void callAppClientCertificateListener(String alias)
	{	
		// Cleared first so that a failed or absent listener leaves no earlier certificate cached.
		s_oLastClientCertInfo = null; 
		if ( c_oAppListener != null )
		{
			try
			{
				s_oLastClientCertInfo = c_oAppListener.getClientCertificate(alias );
			}
			catch (final Exception x) {
				return;
			}

			if ( s_oLastClientCertInfo == null )
			{
				mLogger.i(TAG,"ClientCertificates: Application callback return null.");
				
			}
		}
	}
	
	/**
	 * This class represents the http client trust manager.
	 * This class is not used for the current version of sdk.
	 *
	 */
	private static class HttpsHostnameVerifier implements HostnameVerifier {
		/** Verify given certificate of the given host name
		 * 
		 * @param paramString the host name
		 * @param paramSSLSession the ssl session.
		 */
			@Override
			public boolean verify ( String paramString, SSLSession paramSSLSession ){
		             return true;
		  }
		}
	/**
	 * Method to set listeners for handling ServerTrust requests from the HttpsTrustManager
	 * If not set, servers whose certificate is not trusted by the device are rejected.
	 * 
	 * @param oListener
	 *        the listener
	 */
	public static synchronized void setTrustManagerListener(final TrustManagerListener oListener)
	{
		// Static, so the listener applies to every HttpsTrustManager instance; passing null makes
		// untrusted server certificates rejected again.
		s_oAppListener = oListener;
	}
	
	/**
	 * Call this to set the listener that provides client certificates.
	 * 
	 * @param clientListener
	 *        the listener that returns the client certificate for an alias
	 */
	public static synchronized void setClientCertificateListener(final ClientCertListener clientListener)
	{
		// Also static; it is only called while s_oLastClientCertInfo is null, so a new listener
		// has no effect once a certificate is cached.
		c_oAppListener = clientListener;
	}	


}// end of class HttpsTrustManager
