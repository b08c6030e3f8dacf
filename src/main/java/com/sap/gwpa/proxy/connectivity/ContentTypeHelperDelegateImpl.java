/*
 * Request hook that sets the content-type header to application/json or application/xml, as chosen
 * by the flag given at construction.
 */
package com.sap.gwpa.proxy.connectivity;

import com.sap.mobile.lib.request.IRequest;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class ContentTypeHelperDelegateImpl implements ISDMConnectivityHelperDelegate {

	private boolean isUseJson;
	
	public ContentTypeHelperDelegateImpl (boolean isUseJson) {
		this.isUseJson = isUseJson;
	}
	
	@Override
	public void onBeforeSend(IRequest request, ISDMConnectivityHelper connectivityHelper) throws MalformedURLException {
		// Existing headers are reused so that only content-type is replaced; setHeaders stores the
		// map back, which a new map needs.
		Map<String, String> headers = request.getHeaders();
		if (headers == null) {
			headers = new HashMap<String, String>();
		}
		if (isUseJson) {
			headers.put("content-type", "application/json");
		} else {
			headers.put("content-type", "application/xml");
		}
		request.setHeaders(headers);
	}

}
