/*
 * Before each request is sent, sets the sap-client header to the value given at construction, or
 * to an empty string when that value is null.
 */
package com.sap.gwpa.proxy.connectivity;

import com.sap.mobile.lib.request.IRequest;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class SapClientHelperDelegateImpl implements ISDMConnectivityHelperDelegate{

	String sapclient;
	
	public SapClientHelperDelegateImpl(String sapclient){
		this.sapclient = sapclient;
	}
	
	@Override
	public void onBeforeSend(IRequest request,
			ISDMConnectivityHelper connectivityHelper)
			throws MalformedURLException {
		Map<String,String> headers = request.getHeaders();
		// A request may have no header map. A new one is then created and handed back through
		// setHeaders, so the header is added either way.
		if(headers == null){
			headers = new HashMap<String, String>();
		}
		if(sapclient == null){
			headers.put("sap-client", "");
		}else{
			headers.put("sap-client", sapclient);
		}
		request.setHeaders(headers);
		
	}

	
	
}
