/*
 * A connectivity delegate whose onBeforeSend hook edits the request headers before the request is
 * sent.
 */
package com.sap.gwpa.proxy.connectivity;

import com.sap.mobile.lib.request.IRequest;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Asks the service for JSON replies, in the Accept header.
 */
public class JsonHelperDelegateImpl implements ISDMConnectivityHelperDelegate {

	@Override
	public void onBeforeSend(IRequest request, ISDMConnectivityHelper connectivityHelper) throws MalformedURLException {
		// Existing headers are kept; only Accept is set.
		Map<String, String> headers = request.getHeaders();
		// A request without a header map gets a new one, so the put below never meets null.
		if (headers == null) {
			headers = new HashMap<String, String>();
		}
		headers.put("Accept", "application/json");
		// Set back explicitly, because the map may be the new one that the request does not yet
		// hold.
		request.setHeaders(headers);
	}

}
