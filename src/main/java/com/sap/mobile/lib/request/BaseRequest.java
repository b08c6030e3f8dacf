/*
 * Holds the data of one HTTP request as plain fields that the request manager and connection
 * handlers read. Three static fields hold state shared by all requests: the CSRF token, the kept
 * cookies and the last URL sent. Everything except the listener and the data stream goes through
 * Java serialisation, so a stored request keeps its URL, method, headers, body and ids.
 */
package com.sap.mobile.lib.request;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The default {@link IRequest}: a GET of normal priority with an empty, mutable header map.
 * Requests are compared by identity. Listener and stream are not serialised.
 */
public class BaseRequest implements IRequest {

	private static final long serialVersionUID = 1L;

	/**
	 * The last CSRF token the server gave; sent with modifying requests while XSRF is enabled.
	 */
	public static String xsrfToken = null;

	/**
	 * The set-cookie values kept for a connection handler that does not keep cookies itself.
	 */
	public static List<String> setCookie = new ArrayList<String>();

	/**
	 * The URL of the last request sent, whose route takes the credentials of an authentication
	 * challenge.
	 */
	public static String HostURL = null;

	private byte[] data;
	private transient INetListener listener;
	/**
	 * Starts empty and is never null, since setHeaders replaces null with a new map.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private int priority = PRIORITY_NORMAL;
	private int requestMethod = REQUEST_METHOD_GET;
	private String requestUrl;
	private boolean deltaHandlingDisabled;
	private String cacheUrlKey;
	private String cacheEntryId;
	private String passport;
	private String transId;
	private String blobId;
	private boolean coreServiceRequest;
	private String requestTAG;
	/**
	 * Transient like the listener, so after deserialisation both are null and must be set again.
	 */
	private transient InputStream dataStream;
	private boolean streamEnabled;

	public BaseRequest() {
	}

	@Override
	public byte[] getData() {
		// The array is returned as held, not copied.
		return data;
	}

	@Override
	public void setData(byte[] data) {
		this.data = data;
	}

	@Override
	public INetListener getListener() {
		return listener;
	}

	@Override
	public void setListener(INetListener listener) {
		this.listener = listener;
	}

	@Override
	public Map<String, String> getHeaders() {
		// This is the live map: callers such as BatchRequest.buildPostBody add headers to it
		// directly.
		return headers;
	}

	@Override
	public void setHeaders(Map<String, String> headers) {
		this.headers = headers == null ? new HashMap<String, String>() : headers;
	}

	@Override
	public int getPriority() {
		return priority;
	}

	@Override
	public void setPriority(int priority) {
		this.priority = priority;
	}

	@Override
	public int getRequestMethod() {
		return requestMethod;
	}

	@Override
	public void setRequestMethod(int method) {
		this.requestMethod = method;
	}

	@Override
	public String getRequestUrl() {
		return requestUrl;
	}

	@Override
	public void setRequestUrl(String url) {
		this.requestUrl = url;
	}

	@Override
	public boolean isDeltaHandlingDisabled() {
		return deltaHandlingDisabled;
	}

	@Override
	public void disableDeltaHandling(boolean bDeltaHandling) {
		// The argument is stored as given, so passing true disables delta handling.
		this.deltaHandlingDisabled = bDeltaHandling;
	}

	@Override
	public String getCacheUrlKey() {
		return cacheUrlKey;
	}

	@Override
	public void setCacheUrlKey(String cacheKey) {
		this.cacheUrlKey = cacheKey;
	}

	@Override
	public String getCacheEntryId() {
		return cacheEntryId;
	}

	@Override
	public void setCacheEntryId(String id) {
		this.cacheEntryId = id;
	}

	@Override
	public String getPassport() {
		return passport;
	}

	@Override
	public void setPassport(String passport) {
		this.passport = passport;
	}

	@Override
	public void setTransId(String transID) {
		this.transId = transID;
	}

	@Override
	public String getTransId() {
		return transId;
	}

	@Override
	public void setBlobId(String str) {
		// A non-null blob id makes the connection handler update or delete the request's stored
		// copy in the offline queue once it has been sent.
		this.blobId = str;
	}

	@Override
	public String getBlobId() {
		return blobId;
	}

	@Override
	public boolean useCookies() {
		// Always true here; a subclass can override it to send a request without cookies.
		return true;
	}

	@Override
	public void setCoreServiceRequest(boolean bCoreSerReq) {
		this.coreServiceRequest = bCoreSerReq;
	}

	@Override
	public boolean isCoreServiceRequest() {
		return coreServiceRequest;
	}

	@Override
	public String getRequestTAG() {
		return requestTAG;
	}

	@Override
	public void setRequestTAG(String reguestTAG) {
		this.requestTAG = reguestTAG;
	}

	@Override
	public InputStream getDataStream() {
		return dataStream;
	}

	@Override
	public void setDataStream(InputStream dataStream) {
		this.dataStream = dataStream;
	}

	@Override
	public boolean isStreamEnabled() {
		return streamEnabled;
	}

	@Override
	public void setStreamEnabled(boolean stream) {
		this.streamEnabled = stream;
	}
}
