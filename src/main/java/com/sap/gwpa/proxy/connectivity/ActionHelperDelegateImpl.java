/*
 * Request hook that sets a gwpa-action header from the action given at construction, sending an
 * empty value when that action is null.
 */
package com.sap.gwpa.proxy.connectivity;

import com.sap.mobile.lib.request.IRequest;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class ActionHelperDelegateImpl implements ISDMConnectivityHelperDelegate {

	String action;
	
	public ActionHelperDelegateImpl (String action) {
		this.action = action;
	}
	
	@Override
	public void onBeforeSend(IRequest request, ISDMConnectivityHelper connectivityHelper) throws MalformedURLException {
		// Existing headers are kept, and setHeaders stores the map back, which a newly created map
		// needs.
		Map<String, String> headers = request.getHeaders();
		if (headers == null) {
			headers = new HashMap<String, String>();
		}
		if (action == null) {
			headers.put("gwpa-action", "");
		} else {
			headers.put("gwpa-action", action);
		}
		request.setHeaders(headers);
	}

}
