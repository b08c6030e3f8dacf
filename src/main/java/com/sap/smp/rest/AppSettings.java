/*
 * Fetches and updates an application's connection settings on a server, and downloads named
 * resource bundles from it. It sends requests through the ClientConnection's default request
 * manager, or through its SDM request manager when the default one is null. Each public call
 * builds a request and hands it to a performRequest overload, which blocks on lockObject until one
 * of the four listener callbacks stores a result and notifies. Successful settings replies are
 * parsed into settingsMap, bundle replies are kept as raw bytes, and failures are recorded in
 * smpException, which the caller reads, clears and rethrows. All calls on one instance share these
 * fields and the one lock.
 */
package com.sap.smp.rest;

import com.sap.mobile.lib.configuration.PreferencesException;
import com.sap.mobile.lib.request.BaseRequest;
import com.sap.mobile.lib.request.INetListener;
import com.sap.mobile.lib.request.IRequest;
import com.sap.mobile.lib.request.IRequestStateElement;
import com.sap.mobile.lib.request.IResponse;
import com.sap.mobile.lib.sdmconfiguration.SDMPreferencesException;
import com.sap.mobile.lib.sdmconnectivity.ISDMNetListener;
import com.sap.mobile.lib.sdmconnectivity.ISDMRequest;
import com.sap.mobile.lib.sdmconnectivity.ISDMRequestStateElement;
import com.sap.mobile.lib.sdmconnectivity.ISDMResponse;
import com.sap.mobile.lib.sdmconnectivity.SDMBaseRequest;
import com.sybase.persistence.DataVault;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;

/**
 * Provides methods to manage application settings. Through this class you can load, retrieve, and store application settings that are stored on the server.
 * You can load resource bundles through this class. You can also retrieve information through this class about the server configuration, such as where the push notification endpoint is located.
 */

public class AppSettings implements ISDMNetListener, INetListener {

	/**
	 * Whitelist of the only keys setConfigProperty may send, each mapped to the OData type written
	 * as m:type; an empty string means the element is written without a type.
	 */
	private static HashMap<String, String> editable_hashmap = new HashMap<String, String>();
	/**
	 * Filled by the parser from each settings reply and read by the getters; setConfigProperty
	 * replaces it with the caller's map.
	 */
	private HashMap<String, String> settingsMap = new HashMap<String, String>();
	/**
	 * Raw bytes of the latest bundle reply; it is written only by an onSuccess callback and keeps
	 * its old value when a reply has no entity.
	 */
	private byte[] CustomizationBundle;
	/**
	 * Tells the success callbacks to store the next reply entity as bundle bytes instead of
	 * parsing it as settings.
	 */
	private boolean isCustomization = false;
	/**
	 * Monitor the requesting thread waits on and the callbacks notify, so a request and its reply
	 * are paired.
	 */
	private Object lockObject = new Object();
	/**
	 * Error from the last reply, set by the callbacks and cleared by the caller before it
	 * rethrows; a successful callback also resets it to null.
	 */
	private SMPException smpException = null;
	private SMPException tempException = null;
	private ClientConnection clientConnection;

	static {

		editable_hashmap.put("d:AndroidGcmPushEnabled", "Edm.Boolean");
		editable_hashmap.put("d:AndroidGcmRegistrationId", "");
		editable_hashmap.put("d:ApnsPushEnable", "Edm.Boolean");
		editable_hashmap.put("d:ApnsAlerts", "Edm.Boolean");
		editable_hashmap.put("d:ApnsBadges", "Edm.Boolean");
		editable_hashmap.put("d:ApnsSounds", "Edm.Boolean");
		editable_hashmap.put("d:ApnsDeviceToken", "");
		editable_hashmap.put("d:ApplicationVersion", "");
		editable_hashmap.put("d:ClientSdkVersion", "");
		editable_hashmap.put("d:BlackberryPushEnabled", "Edm.Boolean");
		editable_hashmap.put("d:BlackberryDevicePin", "");
		editable_hashmap.put("d:BlackberryBESListenerPort", "Edm.Int32");
		editable_hashmap.put("d:CapabilitiesPasswordPolicy", "Edm.Boolean");
		editable_hashmap.put("d:CustomCustom1", "");
		editable_hashmap.put("d:CustomCustom2", "");
		editable_hashmap.put("d:CustomCustom3", "");
		editable_hashmap.put("d:CustomCustom4", "");
		editable_hashmap.put("d:DeviceModel", "");
		editable_hashmap.put("d:DeviceType", "");
		editable_hashmap.put("d:DeviceSubType", "");
		editable_hashmap.put("d:DevicePhoneNumber", "");
		editable_hashmap.put("d:DeviceIMSI", "");
	}
	/**
	 * Keeps the connection, which supplies the host, application ID, connection ID, loggers and
	 * the request managers for every later call.
	 */
	public AppSettings(ClientConnection clientCon) {
		this.clientConnection = clientCon;
	}

	/**
	 * Returns an application's resource bundle as an array of bytes.
	 * @return An array of bytes for an application's resource bundle.
	 * @throws SMPException
	 */
	public byte[] getCustomizationResourceBundle(String CustomResource)
			throws SMPException {

		// Set before the request is sent so the callback that answers it routes the entity into
		// CustomizationBundle.
		isCustomization = true;
		String Url;
		byte[] tempCustomizationBundle;
		// A non-null default request manager selects the IRequest path; otherwise the SDM path
		// below sends the same GET.
		if (this.clientConnection.getDefaultRequestManager()!= null) {

			// With server host H, application ID A and resource name R, the URL is H/bundles/A/R.
			Url = this.clientConnection.getServerHost() + "/bundles" + "/"
					+ this.clientConnection.getApplicationID() + "/"
					+ CustomResource;

			IRequest request = new BaseRequest();
			request.setRequestUrl(Url);
			request.setRequestMethod(IRequest.REQUEST_METHOD_GET); 
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Content-Type", "application/atom+xml;charset=utf-8");
			request.setHeaders(headers);
			// Returns only after a callback has stored the bytes or an error.
			performRequest(request);

			// The stored error is cleared before it is rethrown, so the next request does not
			// report it again.
			if (this.getSmpException() != null) {
				tempException = this.getSmpException();
				this.setSmpException(null);
				throw new SMPException(tempException.getErrorCode(),
						tempException.getMessage());
			} else {

				// If the reply had no entity, this is whatever an earlier bundle reply left, or
				// null if there was none.
				tempCustomizationBundle = this.CustomizationBundle;
			}
		}
		else
		{
		    Url = this.clientConnection.getServerHost() + "/bundles" + "/"
		    			    				+ this.clientConnection.getApplicationID() + "/"
		    			    				+ CustomResource;
		    ISDMRequest request = new SDMBaseRequest();
		    request.setRequestUrl(Url);
		    request.setRequestMethod(IRequest.REQUEST_METHOD_GET); 
		    Map<String, String> headers = new HashMap<String, String>();
		    headers.put("Content-Type", "application/atom+xml;charset=utf-8");
		    request.setHeaders(headers);
		    // Same GET as above, sent through the SDM request manager.
		    performRequest(request);
		    
		    if (this.getSmpException() != null) {
		    				tempException = this.getSmpException();
		    				this.setSmpException(null);
		    				throw new SMPException(tempException.getErrorCode(),
		    						tempException.getMessage());
		    			} else {
		    				
		    			    tempCustomizationBundle = this.CustomizationBundle;	    	
		    			}
		}
	
		return tempCustomizationBundle;
	}

	/**
	 * Returns the password policy stored on the server.
	 *
	 * @return An object containing information about the password policy.
	 * @throws SMPException
	 */
	public DataVault.DVPasswordPolicy getPasswordPolicy() throws SMPException {

		// Refreshes settingsMap from the server first; a failed fetch throws before any parsing.
		getSettings();
		DataVault.DVPasswordPolicy policy = new DataVault.DVPasswordPolicy();
		// Integer.parseInt throws NumberFormatException when a key is missing or its value is not
		// a number, so each integer field needs its key in the reply.
		policy.setExpirationDays(Integer.parseInt(settingsMap
				.get("d:PasswordPolicyExpiresInNDays")));
		// Boolean.parseBoolean returns false for a missing key or for any text other than "true"
		// in any case, so absent flags read as not required.
		policy.setHasDigits(Boolean.parseBoolean(settingsMap
				.get("d:PasswordPolicyDigitRequired")));
		policy.setHasLower(Boolean.parseBoolean(settingsMap
				.get("d:PasswordPolicyLowerRequired")));
		policy.setHasSpecial(Boolean.parseBoolean(settingsMap
				.get("d:PasswordPolicySpecialRequired")));
		policy.setHasUpper(Boolean.parseBoolean(settingsMap
				.get("d:PasswordPolicyUpperRequired")));
		policy.setIsDefaultPasswordAllowed(Boolean.parseBoolean(settingsMap
				.get("d:PasswordPolicyDefaultPasswordAllowed")));
		policy.setLockTimeout(Integer.parseInt(settingsMap
				.get("d:PasswordPolicyLockTimeout")));
		policy.setMinLength(Integer.parseInt(settingsMap
				.get("d:PasswordPolicyMinLength")));
		policy.setMinUniqueChars(Integer.parseInt(settingsMap
				.get("d:PasswordPolicyMinUniqueChars")));
		policy.setRetryLimit(Integer.parseInt(settingsMap
				.get("d:PasswordPolicyRetryLimit")));
		return policy;
	}

	/**
	 * Returns the server push endpoint.
	 * @return A value for the push endpoint.
	 * @throws SMPException
	 */
	public String getPushEndPoint() throws SMPException {

		// Goes through getConfigProperty, so it fetches settings again and returns the endpoint
		// already suffixed by getSettings.
		return  (String) getConfigProperty("d:ProxyPushEndpoint");
	}

	/**
	 * Retrieves the application endpoint URL.
	 * @return The endpoint URL
	 */
	public String getApplicationEndPoint() throws SMPException {

		// Built locally with no request: host H and application ID A give H/A/.
		return this.clientConnection.getServerHost() + "/"
				+ this.clientConnection.getApplicationID() + "/";
	}

	/**
	 * Retrieves the value of a property of the application (server). This method works with any of the properties returned when
	 * calling getConfigPropertyMap.
	 * @param key Name of the property (that is, the key)
	 * @return The value of the property.
	 * @throws SMPException
	 */
	public Object getConfigProperty(String key) throws SMPException {

		// Both a null key and an empty key end in ANY_INPUT_FIELD_NULL below.
		if ((key != null) && (key != "")) {
			// Every lookup first fetches fresh settings from the server.
			getSettings();
			if (settingsMap.containsKey(key)) {
				return settingsMap.get(key);
			} else {
				// Logs through the default logger when the connection has one, and otherwise
				// through getLogger.
				if(this.clientConnection.getDefaultLogger()!=null)
				{
				this.clientConnection.getDefaultLogger().e("SMP_REST", "Key not found");
				}
				else{
				this.clientConnection.getLogger().e("SMP_REST", "Key not found");
				}
				// A key absent from the latest reply is reported with code 70006 rather than
				// returned as null.
				throw new SMPException(70006,"Key not found");
			}
		} else {
		    if(this.clientConnection.getDefaultLogger()!=null)
		   {
			this.clientConnection.getDefaultLogger().e("SMP_REST", "Key is null");
			}
		    else
		    {
		    	this.clientConnection.getLogger().e("SMP_REST", "Key is null");	
		    }

			throw new SMPException(SMPException.ANY_INPUT_FIELD_NULL, "Key is null");
	    }
	}

	/**
	 * Returns the properties and values stored on the server.
	 * @return A HashMap <String, String> object
	 * listing the properties and values.
	 */

	public HashMap<String, String> getConfigPropertyMap() throws SMPException {
		getSettings();
		// Returns the field itself, not a copy, so changes made by the caller show in later reads
		// until the next fetch refills it.
		return settingsMap;
	}

	/**
	 * Stores the properties and values on the server. Only editable properties may be stored.
	 * @param list A list of properties to store.
	 */
	public void setConfigProperty(HashMap<String, String> list)
			throws SMPException {
		// The argument becomes the instance's settings map, so later getters see these values
		// until getSettings parses a new reply into it.
		settingsMap = list;
		String update;

		boolean containsReadOnlyFields = false;

		// Opens an Atom entry whose m:properties element receives one child per key; the updated
		// element carries the current time in milliseconds.
		update = "<?xml version='1.0' encoding='utf-8'?>\n"
				+ "<entry xmlns=\"http://www.w3.org/2005/Atom\"\n"
				+ "xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\"\n"
				+ "xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\">\n"
				+ "<title type=\"text\"/>\n" + "<updated>"
				+ System.currentTimeMillis() + "</updated>\n"
				+ "<author><name/></author>\n"
				+ "<category term=\"applications.Connection\" "
				+ "scheme=\"http://schemas.microsoft.com/ado/2007/08/dataservices/scheme\"/>\n"
				+ "<content type=\"application/xml\">\n"
				+ "<m:properties>\n";

		Iterator<Map.Entry<String, String>> myIterator = settingsMap.entrySet()
				.iterator();
		while (myIterator.hasNext()) {

			Map.Entry<String, String> entry = myIterator.next();

			// The loop stops at the first key not in editable_hashmap, and the exception below is
			// thrown before anything is sent.
			if (!editable_hashmap.containsKey(entry.getKey())) {
				containsReadOnlyFields = true;
				break;
			} else {
				update += ("<" + entry.getKey());

				// Keys whose whitelist type is non-empty get an m:type attribute; for example,
				// d:ApnsAlerts with value true becomes <d:ApnsAlerts
				// m:type="Edm.Boolean">true</d:ApnsAlerts>.
				if (editable_hashmap.get(entry.getKey()) != "") {
					update += " m:type=\""
							+ editable_hashmap.get(entry.getKey()) + "\"";
				}

				// The value is escaped because it is placed as element text.
				update += ">" + escapeXml(entry.getValue()) + "</" + entry.getKey()
						+ ">\n";
			}
		}

		if (containsReadOnlyFields) {
			throw new SMPException(SMPException.UPDATE_SETTINGS_CONTAINS_READONLY_FIELDS,
					"Update Settings consists wrong or read-only fields.");

		}

		// An empty map still sends an entry, with an empty m:properties element.
		update += "</m:properties>\n</content>\n</entry>\n";

		// Same Connections resource that getSettings reads, addressed by the connection's app
		// connection ID.
		String Url = this.clientConnection.getServerHost()
				+ "/odata/applications/v1/"
				+ this.clientConnection.getApplicationID() + "/Connections('"
				+ this.clientConnection.getAppConnID() + "')";
		
		if (this.clientConnection.getDefaultRequestManager()!= null) {
				
				IRequest request = new BaseRequest();
				request.setRequestUrl(Url);
				request.setData(update.getBytes());
				request.setRequestMethod(IRequest.REQUEST_METHOD_POST); 
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Content-Type", "application/atom+xml;charset=utf-8");
				// The default path posts the entry with an X-HTTP-METHOD header of MERGE, while
				// the SDM path below sends a PUT.
				headers.put("X-HTTP-METHOD", "MERGE");
				request.setHeaders(headers);
				performRequest(request);
		}
		else
		{
		ISDMRequest request = new SDMBaseRequest();
		request.setRequestUrl(Url);
		request.setData(update.getBytes());
		request.setRequestMethod(IRequest.REQUEST_METHOD_PUT); 
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/atom+xml;charset=utf-8");
		request.setHeaders(headers);
		performRequest(request);
		}
			
		// Only a recorded error is reported; nothing from a successful reply is returned to the
		// caller.
		if (this.getSmpException() != null) {
			tempException = this.getSmpException();
			this.setSmpException(null);
			throw new SMPException(tempException.getErrorCode(),
					tempException.getMessage());
		}
	}

	/** Escapes XML markup characters in a property value; null stays null. */
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		// "&" is replaced first so the ampersands of the new entities aren't escaped again; for
		// example, "a<b&c" becomes "a&lt;b&amp;c". Quotes are left as they are because values only
		// appear as element text.
		return value.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;");
	}

	protected void getSettings() throws SMPException {

		// With host H, application ID A and connection ID C, the URL is
		// H/odata/applications/v1/A/Connections('C').
		String Url = this.clientConnection.getServerHost()
				+ "/odata/applications/v1/"
				+ this.clientConnection.getApplicationID() + "/Connections('"
				+ this.clientConnection.getAppConnID() + "')";
		
		if (this.clientConnection.getDefaultRequestManager()!= null) {
			
			IRequest request= new BaseRequest();
			request.setRequestUrl(Url);
			request.setRequestMethod(IRequest.REQUEST_METHOD_GET); 
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Content-Type", "application/atom+xml");
			request.setHeaders(headers);
			// Only the default path disables delta handling for this read.
			request.disableDeltaHandling(true);
			performRequest(request);
		
			
		} else {
		ISDMRequest request = new SDMBaseRequest();
		request.setRequestUrl(Url);
		request.setRequestMethod(IRequest.REQUEST_METHOD_GET); 
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/atom+xml");
		request.setHeaders(headers);
		performRequest(request);
		}
		// Cleared before the rethrow so a later call does not see this stale error.
		if (this.getSmpException() != null) {
			tempException = this.getSmpException();
			this.setSmpException(null);
			throw new SMPException(tempException.getErrorCode(),
					tempException.getMessage());
		}
		// Runs after every successful fetch: an endpoint value E becomes E/C/ for connection ID C,
		// and a missing key gives the text "null/C/", because concatenating null in Java yields
		// "null".
		settingsMap.put("d:ProxyPushEndpoint", settingsMap.get("d:ProxyPushEndpoint")+"/"+this.clientConnection.getAppConnID()+"/");
	}

	/**
	 * Sends a request through the SDM request manager and blocks the caller until the reply has
	 * been handled.
	 */
	private void performRequest(ISDMRequest request) {

		// Routes the reply to this instance's ISDMNetListener callbacks, which wake the thread
		// waiting below.
		request.setListener(this);

		try {
			// Sets the connection handler preference before every request; if that fails, the
			// trace is printed and the request is still sent.
			this.clientConnection.getRequestManager().getPreferences().setStringPreference("SDM_CONNECTIVITY_HANDLER_CLASS_NAME",
			    		"com.sap.mobile.lib.sdmconnectivity.SocketConnectionHandler");
		} catch (SDMPreferencesException e1) {
		    	e1.printStackTrace();
		}
		// Blocks until a listener callback notifies
		synchronized (lockObject) {
			try {
				// Sent while lockObject is held, so the callback's notify cannot come before the wait.
				this.clientConnection.getRequestManager().makeRequest(request);
				lockObject.wait();
			} catch (InterruptedException e) {
			}
		}

	}
	
/**
 * Default request manager counterpart of the SDM overload above, with the same lock and wait
 * handshake.
 */
private void performRequest(IRequest request) {
		
	    request.setListener(this);
		try {
		    // Only non-GET requests, such as the settings update, are marked as core service
		    // requests.
		    if (request.getRequestMethod() != IRequest.REQUEST_METHOD_GET) {
		    	request.setCoreServiceRequest(true);
		    }
		    this.clientConnection.getDefaultRequestManager().getPreferences().setStringPreference("CONNECTIVITY_HANDLER_CLASS_NAME",
		    		"com.sap.mobile.lib.request.SocketConnectionHandler");
		} catch (PreferencesException e) {
		    	e.printStackTrace();
		}
		// Blocks until a listener callback notifies
		synchronized (lockObject) {
			try {
				// As in the SDM overload, the request is sent while lockObject is held, so the
				// callback's notify cannot come before the wait.
				this.clientConnection.getDefaultRequestManager().makeRequest(request);
				lockObject.wait();
			} catch (InterruptedException e) {
			}
		}

	}


	/** @see com.sap.mobile.lib.sdmconnectivity.ISDMNetListener */
	@Override
	public void onSuccess(ISDMRequest aRequest, ISDMResponse aResponse) {
		// Handles SDM replies: the entity becomes bundle bytes or is parsed as settings, and the
		// waiting caller is woken in every case.
		try {
			if ((aResponse != null) && (aResponse.getEntity() != null)) {
				// isCustomization sends exactly one response to CustomizationBundle as raw bytes
				// instead of parsing it into settingsMap. It is cleared after every reply, with or
				// without an entity, and in onError.
				if (isCustomization) {
					CustomizationBundle = EntityUtils.toByteArray(aResponse
							.getEntity());
					isCustomization = false;
				} else {

					String successContent = EntityUtils.toString(aResponse
							.getEntity());

					SMPParser parser = new SMPParser();

					if ((successContent != null) && (!successContent.equals(""))) {
						// The parser writes into settingsMap itself; an empty body leaves the map
						// unchanged.
						parser.parseXmlFile(successContent, settingsMap);
					}
				}
			}
			// A successful reply clears any earlier error before the caller checks it.
			setSmpException(null);
		} catch (ParseException e) {
			e.printStackTrace();
			setSmpException(new SMPException(e.getMessage()));
		} catch (IOException e) {
			setSmpException(new SMPException(e.getMessage()));
		}
		// Clears the flag even when the reply had no entity or reading it failed, so the next
		// settings reply is parsed normally.
		isCustomization = false;
		synchronized (lockObject) {
			// Wakes the thread blocked in performRequest.
			lockObject.notify();
		}
	}

	/** @see com.sap.mobile.lib.sdmconnectivity.ISDMNetListener */
	@Override
	public void onError(ISDMRequest aRequest, ISDMResponse aResponse,
			ISDMRequestStateElement aRequestStateElement) {

		// Stays empty when the error reply has no body or reading it fails, leaving only the
		// reason phrase in the message.
		String errorContent = "";
		// A failed bundle request must not turn the next settings reply into bundle bytes.
		isCustomization = false;
		if (aResponse != null) {
			if (aResponse.getEntity() != null) {
				try {
					errorContent = EntityUtils.toString(aResponse.getEntity());
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// The HTTP status code becomes the error code, and the message is the reason phrase, a
			// colon, then the body.
			setSmpException(new SMPException(aResponse.getStatusLine()
					.getStatusCode(), aResponse.getStatusLine()
					.getReasonPhrase() + ": " + errorContent));
		} else if (aRequestStateElement != null) {

			// Without a response, the request state's code is offset by 80000, so a state code of
			// 12 becomes 80012. When both the response and the state element are null, no error is
			// recorded.
			setSmpException(new SMPException(aRequestStateElement.getErrorCode()+80000,aRequestStateElement.getException().getMessage()));
		}
		// Notifies even when no error was recorded, so the caller never stays blocked on this
		// path.
		synchronized (lockObject) {
			lockObject.notify();
		}


	}

	/**
	 * Read by the public methods after performRequest returns to decide whether to throw.
	 */
	protected SMPException getSmpException() {
		return smpException;
	}

	protected void setSmpException(SMPException smpException) {
		this.smpException = smpException;
	}

	/** @see com.sap.mobile.lib.request.INetListener */
	@Override
	public void onSuccess(IRequest aRequest, IResponse aResponse) {
		// Same handling as the SDM onSuccess, for replies from the default request manager.
		try {
			if ((aResponse != null) && (aResponse.getEntity() != null)) {
				if (isCustomization) {
					CustomizationBundle = EntityUtils.toByteArray(aResponse
							.getEntity());
					isCustomization = false;
				} else {

					String successContent = EntityUtils.toString(aResponse
							.getEntity());

					SMPParser parser = new SMPParser();

					if ((successContent != null) && (!successContent.equals(""))) {
						parser.parseXmlFile(successContent, settingsMap);
					}
				}
			}
			// Clears the earlier error so the caller treats this reply as a success.
			setSmpException(null);
		} catch (ParseException e) {
			e.printStackTrace();
			setSmpException(new SMPException(e.getMessage()));
		} catch (IOException e) {
			setSmpException(new SMPException(e.getMessage()));
		}
		// Resets the bundle flag for every reply, including one without an entity.
		isCustomization = false;
		synchronized (lockObject) {
			lockObject.notify();
		}

	}

	/** @see com.sap.mobile.lib.request.INetListener */
	@Override
	public void onError(IRequest aRequest, IResponse aResponse,
			IRequestStateElement aRequestStateElement){

		// Clears the bundle flag at once, so a failed bundle request cannot turn the next settings
		// reply into bytes.
		String errorContent = "";
		isCustomization = false;
		if (aResponse != null) {
			if (aResponse.getEntity() != null) {
				try {
					errorContent = EntityUtils.toString(aResponse.getEntity());
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Code and message are built the same way as in the SDM onError.
			setSmpException(new SMPException(aResponse.getStatusLine()
					.getStatusCode(), aResponse.getStatusLine()
					.getReasonPhrase() + ": " + errorContent));
		} else if (aRequestStateElement != null) {

			// Same 80000 offset as in the SDM onError; if both arguments are null, no error is
			// recorded.
			setSmpException(new SMPException(aRequestStateElement.getErrorCode()+80000,aRequestStateElement.getException().getMessage()));
		}
		// Releases the caller waiting in the IRequest overload of performRequest.
		synchronized (lockObject) {
			lockObject.notify();
		}

	}
}
