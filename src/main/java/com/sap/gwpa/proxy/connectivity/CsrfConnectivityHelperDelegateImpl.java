/*
 * Request hook that passes each request and the service URL fixed at construction to the
 * connectivity helper's addCSRFDataToRequest, which may throw MalformedURLException.
 */
package com.sap.gwpa.proxy.connectivity;

import com.sap.mobile.lib.request.IRequest;

import java.net.MalformedURLException;

public class CsrfConnectivityHelperDelegateImpl implements ISDMConnectivityHelperDelegate {

	private String serviceUrl;
	
	public CsrfConnectivityHelperDelegateImpl (String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}
	
	@Override
	public void onBeforeSend(IRequest request, ISDMConnectivityHelper connectivityHelper) throws MalformedURLException {
		connectivityHelper.addCSRFDataToRequest(serviceUrl, request);
	}

}
