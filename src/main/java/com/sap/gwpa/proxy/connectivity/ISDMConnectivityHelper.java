package com.sap.gwpa.proxy.connectivity;

import com.sap.gwpa.proxy.ODataQuery;
import com.sap.mobile.lib.request.INetListener;
import com.sap.mobile.lib.request.IRequest;
import com.sap.mobile.lib.request.RequestManager;
import com.sap.mobile.lib.supportability.Logger;

import java.net.MalformedURLException;

/**
 * Interface defining the connectivity helper responsible for making GET/POST/PUT/DELETE and batch requests.
 *
 */
public interface ISDMConnectivityHelper {
	
	/**
	 * An asynchronous DELETE request is made to the endpoint 
	 * defined by the ODataQuery provided.
	 * @param query
	 * @param netListener
	 * @throws MalformedURLException
	 */
	public void executeAsyncDeleteRequest(final ODataQuery query, final INetListener netListener)  throws MalformedURLException;
		
	/**
	 * An asynchronous CREATE request is made to the endpoint 
	 * defined by the ODataQuery provided.
	 * @param query
	 * @param xmlBody
	 * @param netListener
	 * @throws MalformedURLException
	 */
	public void executeAsyncCreateRequest (final ODataQuery query, final String xmlBody, final INetListener netListener) throws MalformedURLException;
	
	/**
	 * An asynchronous UPDATE request is made to the endpoint 
	 * defined by the ODataQuery provided.
	 * @param query
	 * @param xmlBody
	 * @param netListener
	 * @throws MalformedURLException
	 */
	public void executeAsyncUpdateRequest (final ODataQuery query, final String xmlBody, final INetListener netListener) throws MalformedURLException;
	
	/**
	 * An asynchronous GET request is made to the endpoint 
	 * defined by the ODataQuery provided.
	 * @param query
	 * @param callback
	 * @throws MalformedURLException
	 */
	public void executeBasicAsyncRequest(ODataQuery query, INetListener callback) throws MalformedURLException;
	
	/**
	 * An asynchronous BATCH request is made.
	 * @param netListener
	 * @throws MalformedURLException
	 */
	public void executeAsyncBatchRequest (final INetListener netListener) throws MalformedURLException;
	
	/**
	 * An GET request is made to the endpoint defined by the ODataQuery provided.
	 * @param query
	 * @return the wrapped response
	 * @throws MalformedURLException
	 */
	public SDMResponseWrapper executeBasicSyncRequest(ODataQuery query) throws MalformedURLException;
	
	/**
	 * Get the CSRF data for the service.
	 * @param serviceUrl for the SUP service to get the CSRF data
	 * @return the CSRF data from the server
	 * @throws MalformedURLException
	 */
	public CsrfData getCSRFData(String serviceUrl) throws MalformedURLException;
	
	/**
	 * Add the CSRF Data for a specified service to a request.
	 * @param serviceUrl
	 * @param request
	 */
	public void addCSRFDataToRequest(String serviceUrl, IRequest request) throws MalformedURLException;
	
	/**
	 * 
	 * @return the request manager for the connectivity business layer
	 */
	public RequestManager getRequestManager();
	
	/**
	 * Register the business layer helper delegate
	 * @param delegate
	 */
	public void registerSDMConnectivityHelperDelegate(ISDMConnectivityHelperDelegate delegate);
	
	/**
	 * Unregister the business layer helper delegate
	 * @param delegate
	 */
	public void unregisterSDMConnectivityHelperDelegate(ISDMConnectivityHelperDelegate delegate);

	public Logger getLogger();

	public String getLoggingTag();
}
