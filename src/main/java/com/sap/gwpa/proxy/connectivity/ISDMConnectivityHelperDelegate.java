package com.sap.gwpa.proxy.connectivity;

import com.sap.mobile.lib.request.IRequest;

import java.net.MalformedURLException;

/**
 * Interface is for class to implement functions used to modify the request before it is sent to the backend.
 *
 */
public interface ISDMConnectivityHelperDelegate {

	/**
	 * Function call will be made before the request is sent to the RequestManager
	 * @param request the request before any modifications
	 * @param connectivityHelper
	 */
	public void onBeforeSend (IRequest request, ISDMConnectivityHelper connectivityHelper) throws MalformedURLException;
}
