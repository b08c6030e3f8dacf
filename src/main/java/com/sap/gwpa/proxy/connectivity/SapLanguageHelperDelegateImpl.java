/*
 * A connectivity delegate that gives every request passed to onBeforeSend a header naming the
 * language of the default locale.
 */
package com.sap.gwpa.proxy.connectivity;

import com.sap.mobile.lib.request.IRequest;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Tells the back end the language of the device, in the sap-language header.
 */
public class SapLanguageHelperDelegateImpl implements ISDMConnectivityHelperDelegate {

	@Override
	public void onBeforeSend(IRequest request, ISDMConnectivityHelper connectivityHelper) throws MalformedURLException {
		// Existing headers are kept; only sap-language is set.
		Map<String, String> headers = request.getHeaders();
		// A request without a header map gets a new one before the put.
		if (headers == null) {
			headers = new HashMap<String, String>();
		}
		// Locale.ENGLISH fixes the case rules, so the result does not depend on the device locale
		// (for example the Turkish dotless i); a default language of "de" gives "DE".
		headers.put("sap-language", Locale.getDefault().getLanguage().toUpperCase(Locale.ENGLISH));
		request.setHeaders(headers);
	}

}
