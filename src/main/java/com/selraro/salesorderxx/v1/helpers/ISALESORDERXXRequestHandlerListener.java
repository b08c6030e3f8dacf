package com.selraro.salesorderxx.v1.helpers;

import com.sap.gwpa.proxy.RequestStatus;
import com.sap.mobile.lib.request.IResponse;

import java.util.List;

/**
 * Generated listener interface. 
 * This interface must be implemented by
 * class willingness to receive notifications from the Request Handler subclass 
 * in order to execute batch requests in parallel.
 *
 */
public interface ISALESORDERXXRequestHandlerListener {

	/**
	 * Notifies the caller that a request has completed successfully. 
	 * Note: The results argument may be null in case of empty response
	 * or no data read if expand query has been specified.
	 * 
	 * @param requestID the unique request ID 
	 * @param results the results data
	 * @param status the request status
	 */
	public void requestCompleted(SALESORDERXXRequestID requestID, List<?> results, RequestStatus status);
	
	/**
	 * Notifies the caller that a batch request has completed (not necessarily successfully).
	 * 
	 * @param batchId specifies the request batch ID
	 * @param response contains the OData response after the execution of the batch request
	 * @param status represents the request status
	 */
	public void batchCompleted(String batchId, IResponse response, RequestStatus status);
	
	/**
	 * Notifies that the current user credentials are not sufficient anymore to authenticate the app and
	 * that a new login is needed.
	 * 
	 * @param message the server error message 	
	 */
	public void authenticationNeeded(String message);
}
