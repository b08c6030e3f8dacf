package com.sap.smp.rest;

import android.content.Context;

import com.sap.mobile.lib.configuration.PreferencesException;
import com.sap.mobile.lib.request.BaseRequest;
import com.sap.mobile.lib.request.INetListener;
import com.sap.mobile.lib.request.IRequest;
import com.sap.mobile.lib.request.IRequestStateElement;
import com.sap.mobile.lib.request.IResponse;
import com.sap.mobile.lib.request.RequestManager;
import com.sap.mobile.lib.request.RouteManager;
import com.sap.mobile.lib.request.SUPRoute;
import com.sap.mobile.lib.sdmconfiguration.SDMPreferencesException;
import com.sap.mobile.lib.sdmconnectivity.ISDMNetListener;
import com.sap.mobile.lib.sdmconnectivity.ISDMRequest;
import com.sap.mobile.lib.sdmconnectivity.ISDMRequestStateElement;
import com.sap.mobile.lib.sdmconnectivity.ISDMResponse;
import com.sap.mobile.lib.sdmconnectivity.SDMBaseRequest;
import com.sap.mobile.lib.sdmconnectivity.SDMRequestManager;
import com.sap.mobile.lib.supportability.Logger;
import com.sap.mobile.lib.supportability.SDMLogger;
import com.sap.smd.e2e.trace.bustrans.BusTransXmlWriter;
import com.sap.smd.e2e.trace.bustrans.impl.TraceController;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.EntityUtils;

/**
 * Facade over two request stacks. When defaultRequestManager is set, the RequestManager stack is
 * used; otherwise the SDMRequestManager stack is used. Each request is sent while holding
 * lockObject, and the calling thread then waits on it until a listener callback below notifies it.
 */
public class ClientConnection implements ISDMNetListener, INetListener
{

	private String m_applicationID = "";
	private String m_domain = "";
	private String m_SecurityConfig = "";
	private String serverHost = "";
	private String m_AppconnID = "";
	private Object lockObject = new Object();
	private SMPException smpException = null;
	private SMPException tempException = null;
	private RequestManager defaultRequestManager;
	private Logger defaultLogger;
	private boolean isBTXUpload;
	private SDMRequestManager reqMan;
	private SDMLogger logger;
	
	/**
	 * Constructor for the RequestManager stack. Sets this manager's connectivity handler to the
	 * socket handler before anything else uses it.
	 */
	public ClientConnection(Context context,String appID, String Domain, String securityConfig,RequestManager requestManager) 
	{
		try  
		{
			m_applicationID = appID;
			m_domain = Domain;
			m_SecurityConfig = securityConfig;
			
			defaultRequestManager = requestManager;
			defaultLogger = (Logger) defaultRequestManager.getLogger();
			defaultRequestManager.getPreferences().setStringPreference("CONNECTIVITY_HANDLER_CLASS_NAME", "com.sap.mobile.lib.request.SocketConnectionHandler");
			defaultLogger.v("SMP_REST", "inside ClientConnection Initialization");
		} 
		catch (Exception e) 
		{
			defaultLogger.e("SMP_REST", "Failed to initialize the ClientConnection");
			e.printStackTrace();
		}
	}
	
	/**
	 * Constructor for the SDM stack. It leaves defaultRequestManager null, and every other method
	 * checks that to pick the SDM branch.
	 */
	public ClientConnection(Context context,String appID, String Domain, String securityConfig,SDMRequestManager requestManager) 
	{
		try  
		{
			m_applicationID = appID;
			m_domain = Domain;
			m_SecurityConfig = securityConfig;
			
			reqMan = requestManager;
			logger = requestManager.getLogger();
			requestManager.getPreferences().setStringPreference("SDM_CONNECTIVITY_HANDLER_CLASS_NAME", "com.sap.mobile.lib.sdmconnectivity.SocketConnectionHandler");
			logger.v("SMP_REST", "inside ClientConnection Initialization");
		} 
		catch (Exception e) 
		{
			logger.e("SMP_REST", "Failed to initialize the ClientConnection");
			e.printStackTrace();
		}
	}

	/**
	 * Updates the route already registered under serverHost, so setConnectionProfile must run
	 * first. A null ID removes the X-SUP-APPCID header. The Cookie header is removed on each call.
	 */
	public void setApplicationConnectionID(String appConID) 
	{
		m_AppconnID = appConID;
		if(defaultRequestManager!=null)
		{
			defaultLogger.v("SMP_REST", "inside setApplicationConnectionID");
			try
			{
				SUPRoute suproute = RouteManager.getRoute(serverHost);
				if(m_AppconnID!=null)
				{
					suproute.setheaders("X-SUP-APPCID", m_AppconnID);
				}
				else
				{
					suproute.removeHeader("X-SUP-APPCID");
				}

				suproute.removeHeader("Cookie");
			}
			catch(Exception e)
			{
				defaultLogger.w("SMP_REST", "Error getting the route instance");
			}					
		}
		else {		
		logger.v("SMP_REST", "inside setApplicationConnectionID");
		try
		{
			com.sap.mobile.lib.sdmconnectivity.SUPRoute suproute = com.sap.mobile.lib.sdmconnectivity.RouteManager.getRoute(serverHost);
			if(m_AppconnID!=null)
			{
				suproute.setheaders("X-SUP-APPCID", m_AppconnID);
			}
			else
			{
				suproute.removeHeader("X-SUP-APPCID");
			}

			suproute.removeHeader("Cookie");
		}
		catch(Exception e)
		{
			logger.w("SMP_REST", "Error getting the route instance");
		}	
	}
	}

	/**
	 * Adds the domain, connection ID and security config headers to the route for urlString and
	 * makes urlString the serverHost. An empty connection ID is not sent here, unlike the
	 * five-argument overload, which sends any non-null ID.
	 */
	public  void setConnectionProfile(String urlString) 
	{	
		if(defaultRequestManager!=null)
		{
			SUPRoute supRoute = RouteManager.getRoute(urlString);
			if (m_domain != null) 
			{
				supRoute.setheaders("X-SUP-Domain", m_domain);
			}
			if(m_AppconnID != null && !m_AppconnID.isEmpty())
			{
				supRoute.setheaders("X-SUP-APPCID", m_AppconnID);
			}	
			if(m_SecurityConfig != null)
			{
				supRoute.setheaders("X-SUP-SC", m_SecurityConfig);
			}
			serverHost = urlString;
		}
		else	
		{
		com.sap.mobile.lib.sdmconnectivity.SUPRoute suproute = com.sap.mobile.lib.sdmconnectivity.RouteManager.getRoute(urlString);
		if (m_domain != null) 
		{
			suproute.setheaders("X-SUP-Domain", m_domain);
		}
		if(m_AppconnID != null && !m_AppconnID.isEmpty())
		{
			suproute.setheaders("X-SUP-APPCID", m_AppconnID);
		}	
		if(m_SecurityConfig != null)
		{
			suproute.setheaders("X-SUP-SC", m_SecurityConfig);
		}
		serverHost = urlString;
	}
	}

	public void setConnectionProfile(boolean isHttpRequest,
			String host, String port, String relayserverURLTemplate, String farmID) 
	{

		String urlString= "";
		if(isHttpRequest)
		{
			urlString = "http://" + host;
		}
		else
		{
			urlString = "https://" + host;
		}

		if(port != null && !port.isEmpty())
		{
			urlString = urlString + ":" + port;
		}
		if(relayserverURLTemplate != null && !relayserverURLTemplate.isEmpty())
		{
			urlString = urlString + "/" + relayserverURLTemplate;
		}
		if(farmID != null && !farmID.isEmpty() && !farmID.equalsIgnoreCase("0"))
		{
			urlString = urlString + "/" + farmID;
		}

		serverHost = urlString;

		if(defaultRequestManager!=null)
		{
			SUPRoute supRoute = RouteManager.getRoute(urlString);
			if (m_domain != null) 
			{
				supRoute.setheaders("X-SUP-Domain", m_domain);
			}
			if(m_AppconnID != null)
			{
				supRoute.setheaders("X-SUP-APPCID", m_AppconnID);
			}	

			if(m_SecurityConfig != null)
			{
				supRoute.setheaders("X-SUP-SC", m_SecurityConfig);
			}	
		}
		else 
		{
		com.sap.mobile.lib.sdmconnectivity.SUPRoute suproute = com.sap.mobile.lib.sdmconnectivity.RouteManager.getRoute(urlString);	
		if (m_domain != null) 
		{
			suproute.setheaders("X-SUP-Domain", m_domain);
		}
		if(m_AppconnID != null)
		{
			suproute.setheaders("X-SUP-APPCID", m_AppconnID);
		}	
		if(m_SecurityConfig != null)
		{
			suproute.setheaders("X-SUP-SC", m_SecurityConfig);
		}
		}
	}

	/**
	 * Uploads the E2E business transaction XML to the server.
	 * @throws SMPException
	 */
	public void uploadTrace() throws SMPException
	{
		// Blocks until the upload's callback fires. Because isBTXUpload is set, onError records an
		// HTTP or connection error as an SMPException. That exception is taken here, cleared and
		// rethrown, so the next call starts without it.
		if(defaultRequestManager!=null)
		{
			isBTXUpload = true;
			BaseRequest request = new BaseRequest();
			
			String boundary = "----MyCustomBTXBoundary";
			
			String Url = getServerHost() + "/btx/" + getApplicationID() + "/";
			
			request.setRequestUrl(Url);
			
			byte[] theByteArray;
			try
			{
				theByteArray = getMultipartBTXBody(boundary);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				throw new SMPException(SMPException.BTX_UPLOAD_ERROR, "Error uploading E2E trace");
			}

			request.setData(theByteArray);
			// This method code is not 1, so performRequest(IRequest) marks the request as a core
			// service request.
			request.setRequestMethod(IRequest.REQUEST_METHOD_POST);

			Map<String, String> hashMap = new HashMap<String, String>();
			// This boundary must match the one getMultipartBTXBody writes into the body.
			hashMap.put("Content-Type", "multipart/form-data; boundary=" + boundary);
			request.setHeaders(hashMap);
			
			performRequest(request);

			if(getSmpException()!=null)
			{
				tempException = getSmpException();
				setSmpException(null);
				throw new SMPException(tempException.getErrorCode(),tempException.getMessage());
			}

		}
		else
		{
			isBTXUpload = true;
			SDMBaseRequest request = new SDMBaseRequest();
			
			String boundary = "----MyCustomBTXBoundary";
			
			String Url = getServerHost() + "/btx/" + getApplicationID() + "/";
			
			request.setRequestUrl(Url);
			
			byte[] theByteArray;
			try
			{
				theByteArray = getMultipartBTXBody(boundary);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				throw new SMPException(SMPException.BTX_UPLOAD_ERROR, "Error uploading E2E trace");
			}

			request.setData(theByteArray);
			request.setRequestMethod(IRequest.REQUEST_METHOD_POST);

			Map<String, String> hashMap = new HashMap<String, String>();
			hashMap.put("Content-Type", "multipart/form-data; boundary=" + boundary);
			request.setHeaders(hashMap);
			
			performRequest(request);

			if(getSmpException()!=null)
			{
				tempException = getSmpException();
				setSmpException(null);
				throw new SMPException(tempException.getErrorCode(),tempException.getMessage());
			}

		}
	}

	/**
	 * Builds a multipart/form-data body with one part. It has an opening boundary line, headers
	 * for a part named "file" with filename "btx.xml", a blank line, the transaction XML, and then
	 * the closing boundary ending in "--". Every line ends in CRLF, as multipart requires. Both
	 * the XML decoding and the returned bytes use the platform default charset.
	 */
	private static byte[] getMultipartBTXBody(String boundary) 
	{
		// The form data + data
		StringBuffer reqBody = new StringBuffer();			
		
		reqBody.append("--");
		reqBody.append(boundary);
		reqBody.append("\r\n");

		reqBody.append("Content-Disposition: form-data; name=\"");
		reqBody.append("file");
		reqBody.append("\"; ");
		reqBody.append("filename=\"");
		reqBody.append("btx.xml");
		reqBody.append("\"");
		reqBody.append("\r\n");
		reqBody.append("Content-Type: ");
		reqBody.append("text/plain");
		reqBody.append("\r\n");
		reqBody.append("\r\n");
		reqBody.append(new String(BusTransXmlWriter.getInstance().getTransactionXML()));
		reqBody.append("\r\n");

		reqBody.append("--");
		reqBody.append(boundary);
		reqBody.append("--");
		reqBody.append("\r\n");

		return String.valueOf(reqBody).getBytes();
	}

	/**
	 * Tags the trace with the application connection ID and starts a transaction under the
	 * application ID. It sets e2eStep to 1 on the logger class of the stack in use. Failures are
	 * printed, not thrown.
	 */
	public void startTrace()
	{
		try
		{
		TraceController.getInstance().setDeviceId(m_AppconnID);	
		TraceController.getInstance().startTransactionResult(m_applicationID);
		if(defaultLogger!=null)
		{
		Logger.e2eStep = 1;
		}
		else
		{
			SDMLogger.e2eStep = 1;
		}
		}
		catch(Exception e)
		{
		e.printStackTrace();
		}
	}

	/**
	 * @throws SMPException if tracing has not been started
	 */
	public void stopTrace() throws SMPException 
	{
		// Any failure while stopping is reported as E2E_NOT_STARTED, whatever its cause.
		try
		{
		TraceController.getInstance().stopTransactionResult();
		if(defaultLogger!=null)
		{
		Logger.e2eStep = 0;
		}
		else
		{
			SDMLogger.e2eStep = 0;
		}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new SMPException(SMPException.E2E_NOT_STARTED, "E2E tracing not started yet.");
		}
	}

	public void setTraceLevel(int traceLevel) 
	{
		// Unknown levels fall back to 2697
		if (traceLevel != 3487 && 
				traceLevel != 0 &&
				traceLevel != 2697 &&
				traceLevel != Integer.MIN_VALUE
				
				)
		{
			traceLevel = 2697;
		}
		// Each accepted value is passed to setTraceFlag unchanged.
		switch(traceLevel)
		{
		case 3487:
			TraceController.getInstance().setTraceFlag(3487);
			break;
		case 0:
			TraceController.getInstance().setTraceFlag(0);
			break;
		case 2697:
			TraceController.getInstance().setTraceFlag(2697);
			break;
		case Integer.MIN_VALUE:
			TraceController.getInstance().setTraceFlag(Integer.MIN_VALUE);
			break;
		default: TraceController.getInstance().setTraceFlag(2697);
		}
	}

	/**
	 * Sends on the SDM stack and blocks the caller until onSuccess or onError notifies lockObject.
	 * The connectivity handler preference is set again before each request. If setting it fails,
	 * the error is printed and the request is still sent. An interrupt ends the wait with no
	 * error.
	 */
	private void performRequest(ISDMRequest request) 
	{
		//setting this listener to listen for request result
		request.setListener(this);

		try 
		{
			getRequestManager().getPreferences().setStringPreference("SDM_CONNECTIVITY_HANDLER_CLASS_NAME", "com.sap.mobile.lib.sdmconnectivity.SocketConnectionHandler");
		} 
		catch (SDMPreferencesException e1) 
		{
			e1.printStackTrace();
		}

		synchronized (lockObject) 
		{
			try 
			{
				//this is handling the request, started while lockObject is held so that its notify cannot come before the wait
				getRequestManager().makeRequest(request);
				lockObject.wait();
			} 
			catch (InterruptedException e) 
			{
			}
		}
	}

	/**
	 * The same blocking send on the RequestManager stack. It requires defaultRequestManager to be
	 * non-null.
	 */
	private void performRequest(IRequest request)  
	{
		//setting this listener to listen for request result
		request.setListener(this);
		try 
		{
			// Any method other than 1 is flagged as a core service request for route validation.
			if(request.getRequestMethod()!=IRequest.REQUEST_METHOD_GET)
			{
				//Set if this is a core service call or a custom backend call. This is for route validation in NCS
				request.setCoreServiceRequest(true);
			}

			defaultRequestManager.getPreferences().setStringPreference("CONNECTIVITY_HANDLER_CLASS_NAME", "com.sap.mobile.lib.request.SocketConnectionHandler");
		} 
		catch (PreferencesException e1) 
		{
			e1.printStackTrace();
		}

		synchronized (lockObject) 
		{
			try 
			{
				//this is handling the request, started while lockObject is held so that its notify cannot come before the wait
				defaultRequestManager.makeRequest(request);
				lockObject.wait();
			} 
			catch (InterruptedException e) 
			{
			}
		}
	}

	/**
	 * @return the logger
	 */
	protected SDMLogger getLogger() {
		// Null when this connection was built with a RequestManager.
		return logger;
	}

	protected Logger getDefaultLogger()
	{
		return defaultLogger;
	}
	
	/**
	 * @param logger the logger to set
	 */
	protected void setLogger(SDMLogger logger) {
		this.logger = logger;
	}
	
	
	protected void setDefaultLogger(Logger logger)
	{
		this.defaultLogger = logger;
	}

	/**
	 * @return the m_applicationID
	 */
	public String getApplicationID() {
		return m_applicationID;
	}

	/**
	 * @param m_applicationID the m_applicationID to set
	 */
	protected void setApplicationID(String m_applicationID) {
		this.m_applicationID = m_applicationID;
	}

	/**
	 * @return the serverHost
	 */
	public String getServerHost() {
		return serverHost;
	}

	/**
	 * @param serverHost the serverHost to set
	 */
	protected void setServerHost(String serverHost) {
		this.serverHost = serverHost;
	}

	/**
	 * @return the m_AppconnID
	 */
	protected String getAppConnID() {
		return m_AppconnID;
	}

	/**
	 * @param m_AppconnID the m_AppconnID to set
	 */
	protected void setAppConnID(String m_AppconnID) {
		this.m_AppconnID = m_AppconnID;
	}

	/**
	 * @return the reqMan
	 */

	public SDMRequestManager getRequestManager() {
		// Null when this connection was built with a RequestManager. Only the SDM paths read it.
		return reqMan;
	}

	/**
	 * @param reqMan the reqMan to set
	 */
	protected void setReqMan(SDMRequestManager reqMan) {
		this.reqMan = reqMan;
	}

	/**
	 * @return the m_domain
	 */
	public String getDomain() {
		return m_domain;
	}

	/**
	 * @return the m_SecurityConfig
	 */
	public String getSecurityConfig() {
		return m_SecurityConfig;
	}

	/**
	 * @param m_SecurityConfig the m_SecurityConfig to set
	 */
	protected void setSecurityConfig(String m_SecurityConfig) {
		this.m_SecurityConfig = m_SecurityConfig;
	}

	/**
	 * @param m_domain the m_domain to set
	 */
	protected void setDomain(String m_domain) {
		this.m_domain = m_domain;
	}



	/**
	 * Clears the stored exception so uploadTrace sees success, then wakes the thread waiting in
	 * performRequest.
	 */
	@Override
	public void onSuccess(ISDMRequest aRequest, ISDMResponse aResponse) 
	{
		if(isBTXUpload)
		{
			getLogger().i("SMP", "BTX upload successful");
			isBTXUpload = false;
		}
		setSmpException(null);
		synchronized (lockObject) 
		{
			lockObject.notify();
		}
	}

	/**
	 * Records an SMPException only for a BTX upload. An error response gives the HTTP status code
	 * and a "reason: body" message (an empty body when it has none); a failure without a response
	 * gives the state's error code plus 80000 and its exception's message. Errors of other requests
	 * leave the stored exception as it was. A failure while reading the body is stored with error
	 * code 0. The waiting thread is woken in every case.
	 */
	@Override
	public void onError(ISDMRequest aRequest, ISDMResponse aResponse,ISDMRequestStateElement aRequestStateElement) 
	{
		try
		{
			if(aResponse!=null)
			{
				String errorContent = "";
				if(aResponse.getEntity()!=null)
				{
					errorContent = EntityUtils.toString(aResponse.getEntity());
				}
				if(isBTXUpload)
				{
					setSmpException(new SMPException(aResponse.getStatusLine().getStatusCode(),aResponse.getStatusLine().getReasonPhrase() + ": " + errorContent));
				}

			}
			else if(isBTXUpload && aRequestStateElement!=null)
			{
				// No response (a connection error): the state's code, offset into the 80000 range
				setSmpException(new SMPException(80000+aRequestStateElement.getErrorCode(),aRequestStateElement.getException().getMessage()));
			}
		}
		catch(Exception e)
		{
			setSmpException(new SMPException(e.getMessage()));
		}

		//setting current obj's state to notify state so that thread waiting on this lock can proceed with further processing
		synchronized (lockObject) 
		{
			lockObject.notify();
		}

	}


	/**
	 * @return the smpException
	 */
	protected SMPException getSmpException() {
		return smpException;
	}

	/**
	 * @param smpException the smpException to set
	 */
	protected void setSmpException(SMPException smpException) {
		this.smpException = smpException;
	}

	/**
	 * RequestManager counterpart of the SDM onSuccess above.
	 */
	@Override
	public void onSuccess(IRequest aRequest, IResponse aResponse) 
	{
		if(isBTXUpload)
		{
			defaultLogger.i("SMP", "BTX upload successful");
			isBTXUpload = false;
		}
		setSmpException(null);
		synchronized (lockObject) 
		{
			lockObject.notify();
		}
	}

	/**
	 * RequestManager counterpart of the SDM onError above, with the same rules for which errors
	 * are recorded.
	 */
	@Override
	public void onError(IRequest aRequest, IResponse aResponse, IRequestStateElement aRequestStateElement) 
	{
		try
		{
			if(aResponse!=null)
			{
				String errorContent = "";
				if(aResponse.getEntity()!=null)
				{
					errorContent = EntityUtils.toString(aResponse.getEntity());
				}
				if(isBTXUpload)
				{
					setSmpException(new SMPException(aResponse.getStatusLine().getStatusCode(),aResponse.getStatusLine().getReasonPhrase() + ": " + errorContent));
				}

			}
			else if(isBTXUpload && aRequestStateElement!=null)
			{
				// No response (a connection error): the state's code, offset into the 80000 range
				setSmpException(new SMPException(80000+aRequestStateElement.getErrorCode(),aRequestStateElement.getException().getMessage()));
			}
		}
		catch(Exception e)
		{
			setSmpException(new SMPException(e.getMessage()));
		}

		//setting current obj's state to notify state so that thread waiting on this lock can proceed with further processing
		synchronized (lockObject) 
		{
			lockObject.notify();
		}
		
	}

	/**
	 * @return the defaultRequestManager
	 */
	public RequestManager getDefaultRequestManager() {
		return defaultRequestManager;
	}

	/**
	 * @param defaultRequestManager the defaultRequestManager to set
	 */
	public void setDefaultRequestManager(RequestManager defaultRequestManager) {
		// A non-null value switches every method to the RequestManager stack, and null switches
		// back to the SDM stack.
		this.defaultRequestManager = defaultRequestManager;
	}




}
