package com.sap.mobile.lib.request;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.cookie.Cookie;

/**
 *   This class provides means for adding an Authentication challenge lsitners and https CangeTrust.
 *
 */
public class HttpChannelListeners {




	/**
	 * Interface for providing event notifications on ssl challenge request sent by the server to authenticate the SSL cert. 
	 * 
	 * @param serverCertificate is the certificate sent by the server to authenticate.
	 */
	public interface ISSLChallengeListener {

		public boolean isServerTrusted(X509Certificate [] serverCertificate);
	}

	public interface IMutualSSLChallengeListener {

		public HttpsTrustManager.HttpsClientCertInfo getClientCertificate();
	}


	public interface IAuthenticationChallengeListner {

		/**
		 * 
		 * This method returns the credentials that the client is initiated to return based on the schema.
		 * 
		 * @param schemaObj is the instance of authentication schema.
		 * @param responseObj is the http response returned by the server. 
		 * 
		 * @return ICredential instance.
		 */
		public ICredential OnAuthenticationFailed(Authenticationschema schemaObj, HttpResponse responseObj );
	}

	/**
	 * -----------------------------------------------------------------------------
	 *
	 * @class  BasicCredetials 
	 */
	public static final class BasicCredetials implements ICredential {

		/** User name details */
		public String uName = "";

		/**passwd details */
		public String passwd = "";

		/**
		 * Constructor 
		 *
		 * @param userName
		 * @param pwd
		 */
		public BasicCredetials(String userName, String pwd) {
			super();
			uName = userName;
			passwd = pwd;

		}


		/**
		 *  set the headers for the request based on the credentials.
		 */

		public Map<String, Object> getAuthHeader() {

			Map<String, Object> authmap = new HashMap<String, Object>();


			try{

				// Builds the Basic value: user and password joined by a colon, UTF-8 encoded, then
				// Base64; for example "a" and "b" give "Basic YTpi".
				StringBuffer auth = new StringBuffer();
				auth.append(uName);
				auth.append(":");
				auth.append(passwd);

				byte[] authBytes = auth.toString().getBytes("UTF-8");
				// NO_WRAP keeps the encoded value on one line, since the default flags add a
				// trailing newline that cannot appear in a header value.
				String auth64Str = android.util.Base64.encodeToString(authBytes, 0, authBytes.length, android.util.Base64.NO_WRAP);
				authmap.put("Authorization", "Basic " + auth64Str );


			}catch (UnsupportedEncodingException uee) {

				// If UTF-8 is unsupported the map is returned empty.
				uee.printStackTrace();
			}

			return authmap;
		}




	}


	/**
	 * -----------------------------------------------------------------------------
	 *
	 * @class Authenticationschema
	 * 
	 */
	public static final class Authenticationschema
	{
		/**
		 * Instantiates a new authenticationschema.
		 */
		public Authenticationschema()
		{

		}

		/**
		 * This method sets the authentication headers in the route, which will be set on to the http request headers.
		 *
		 * @param credentialsObj is the ICredential instance.
		 * @param requestObj is the IRequest instance, which is set by the client for being executed.
		 */
		public void processChallenge(ICredential credentialsObj, IRequest requestObj)
		{
			Map<String, Object> retHeader = new HashMap<String, Object>();

			// The header is set on the route for BaseRequest.HostURL; requestObj is not read here.
			SUPRoute route = RouteManager.getRoute(BaseRequest.HostURL);

			// Authorization takes precedence: a credential whose map holds both keys only sets the
			// Authorization header.
			if(credentialsObj.getAuthHeader().containsKey("Authorization")){

				String sAuthorization = (String)credentialsObj.getAuthHeader().get("Authorization");

				route.setheaders("Authorization",sAuthorization);
			}

			else if(credentialsObj.getAuthHeader().containsKey("Cookie")){

				Cookie Obj2Cookie =(Cookie)credentialsObj.getAuthHeader().get("Cookie");

				route.cookieJar.addCookie(Obj2Cookie);
				
				// The Cookie entry is replaced by the whole jar's cookies, not only the one just
				// added.
				route.supRoute.put("Cookie", route.cookieJar.getCookies());
			}
		}//end of method


		/**
		 * Gets the realm.
		 *
		 * @return the realm
		 */
		public String getRealm()
		{
			return realm;
		}

		/**
		 * Gets the scheme name.
		 *
		 * @return the scheme name
		 */
		public String getSchemeName()
		{
			return schemaName;
		}

		/** The realm. */
		public String realm;

		/** The scheme name. */
		public String schemaName;
	}//end of Authenticationschema.


	/**
	 * -----------------------------------------------------------------------------
	 *
	 * @class  CookieCredetials 
	 */
	public static final class CookieCredetials implements ICredential 
	{

		/**  Credentials. */
		protected Cookie cookieValue;

		/**
		 * Instantiates a new cookie credetials.
		 *
		 * @param cookieObj the cookie Obj
		 */
		public CookieCredetials(Cookie cookieObj)
		{
			cookieValue = cookieObj;
		}

		public  Map<String, Object> getAuthHeader() 
		{

			Map<String, Object> authmap = new HashMap<String, Object>();


			try{
				// Stored under "Cookie", the key processChallenge checks after Authorization.
				authmap.put("Cookie", cookieValue );


			}catch (Exception e) {

				e.printStackTrace();
			}

			return authmap;
		}

	}



	/**
	 * Interface representing the credentials based on the authentication schema.
	 *
	 */

	public interface ICredential
	{           
		public Map<String, Object> getAuthHeader();

	}

}//end of class HttpChannelListeners
