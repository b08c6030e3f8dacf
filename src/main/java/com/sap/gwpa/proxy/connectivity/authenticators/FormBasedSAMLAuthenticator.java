/*
 * Follows a form-based SAML login by hand on top of username/password authentication. Each
 * response reaches onSuccess, which reads the body as UTF-8 text and scans it for an HTML form. If
 * it finds one, it posts the form's fields to the action URL with this object as callback again;
 * otherwise it wakes the thread waiting on lockObject. Redirects go through
 * handleRedirectResponse, which saves the first response's set-cookie header and requests the
 * Location target. That saved cookie is replayed on every form post, so the chain keeps the
 * session it started with.
 */
package com.sap.gwpa.proxy.connectivity.authenticators;

import android.content.Context;

import com.sap.gwpa.proxy.ODataQuery;
import com.sap.gwpa.proxy.connectivity.FormData;
import com.sap.gwpa.proxy.connectivity.ProxyData;
import com.sap.mobile.lib.request.IRequest;
import com.sap.mobile.lib.request.IResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;

public class FormBasedSAMLAuthenticator extends UsernamePasswordAuthenticator{
	
	private static final String TAG = "FormBasedSAMLAuthenticator";
	/**
	 * Set-cookie value from the first redirect this object sees; later redirects never replace it.
	 */
	private Map<String,String> initialCookies = null;
	public FormBasedSAMLAuthenticator(String username, String password, Context context, String vaultPassword, String vaultSalt, int[] certId, ProxyData proxyData) throws AuthenticatingException{
		super(username, password, context, vaultPassword, vaultSalt, certId, proxyData);
	}
	
	@Override
	public void onSuccess(IRequest request, IResponse response) {
		// A null response leaves resultData null and does not return early, so the waiting thread
		// is still notified.
		if (response == null) {
			resultData = null;
			logger.e(TAG, "Failed to authenticate. The resopnse is null");
		} else {
			try {
				this.resultData = EntityUtils.toString(response.getEntity(), "UTF-8");
				FormData formData = parseSAMLDataFromHTMLForm(resultData);
				// Once a form post has started, this returns without notifying, and the waiter
				// keeps blocking until a later response in the chain arrives here.
				if(formData != null && handleFormPostRequest(formData,request,response)){
					return;
				}
			} catch (ParseException e) {
				logger.e(TAG,"Error while parsing the authentication response");
				resultData = null;
			} catch (IOException e) {
				logger.e(TAG,"Failed to receive the authentication response data");
				resultData = null;
			}
		}
		// Reached for a body without a form, a post that could not start, a read error or a null
		// response. resultData then holds the body text or null.
		synchronized (lockObject) {
			lockObject.notify();
		}
	}
	
	
	@Override
	protected boolean handleRedirectResponse(IRequest request, IResponse response) {
		boolean handled = false;
		if (initialCookies == null) {
			initialCookies = new HashMap<String, String>();
			initialCookies.put("set-cookie", response.getHeadersMap().get("set-cookie"));
		}
		Header locationHeader = response.getFirstHeader("Location");
		if (locationHeader != null) {
			String locationHeaderValue = locationHeader.getValue();
			if (locationHeaderValue.startsWith("/")) {
				// Only a path is sent. Construct the full URL from the
				// original client request.
				URL previousRequestURL;
				try {
					previousRequestURL = new URL(request.getRequestUrl());
					// Handle possibly missing port in the URL.
					String portStr = "";
					if (previousRequestURL.getPort() != -1) {
						portStr = ":" + previousRequestURL.getPort();
					}
					locationHeaderValue = String.format("%s://%s%s%s", previousRequestURL.getProtocol(),
							previousRequestURL.getHost(), portStr, locationHeaderValue);
				} catch (MalformedURLException e) {
					logger.e(TAG, "Cannot parse URL string " + request.getRequestUrl() + " for redirect.");
					return handled;
				}

			}

			getConnectivityHelper().setConnectivityParameters(null,null,false);
			try {
				ODataQuery query = new ODataQuery(locationHeaderValue);
				logger.i(TAG, "Performing redirection...");
				getConnectivityHelper().executeBasicAsyncRequest(query, this);
				// Once handled, the reply to the new request, not this response, continues the
				// chain through this object's callbacks.
				handled = true;
			} catch (MalformedURLException e) {
				logger.e(TAG, "Cannot parse URL string " + locationHeaderValue + " for redirect.");
			}

		}
		return handled;
	}
	
	private boolean handleFormPostRequest(FormData formData, IRequest request,IResponse response){
		boolean handled = false;
		getConnectivityHelper().setConnectivityParameters(null,null,false);
		String action = formData.getUrl();
		URI actionUri = URI.create(action);
		if(actionUri.getScheme() == null){
			URI requestUri = URI.create(request.getRequestUrl());
			String portSuffix =  requestUri.getPort() == -1 ? "" : ":"+requestUri.getPort();
			String refererHost = requestUri.getScheme() + "://"+requestUri.getHost()+portSuffix; 
			action = refererHost+action;
			
		}
		try {
			ODataQuery query = new ODataQuery(action);
			logger.i(TAG, "Performing saml request...");
			Map<String, String> headers = request.getHeaders();
			headers.put("content-type", "application/x-www-form-urlencoded");
			headers.put("referer", request.getRequestUrl());
			if (initialCookies != null
					&& (initialCookies.containsKey("set-cookie") || initialCookies.containsKey("Set-Cookie"))) 
				headers.put("cookie", initialCookies.get("set-cookie"));
			// Supply the credentials when the form targets an IdP SSO endpoint, encoded like the
			// other values.
			if (formData.getPostBodyParameters().containsKey("idpSSOEndpoint")) {
				formData.getPostBodyParameters().put("j_username", URLEncoder.encode(username, "UTF-8"));
				formData.getPostBodyParameters().put("j_password", URLEncoder.encode(password, "UTF-8"));
			}
			// Parameter values, including the credentials above, were URL-encoded when they were
			// stored.
			getConnectivityHelper().executeAsyncPostRequest(query, formData.getBodyFromParameters(), this, headers);
			handled = true;
		} catch (IOException e) {
			logger.e("", e.getMessage());
		}
		return handled;
	}
	
	/**
	 * Returns null when the body has no "<form". Otherwise the action runs from one character past
	 * the first "action=" to the next double quote. Each "<input" before the first "</form>" adds
	 * its name="..." when a value= attribute appears before that tag's closing '>'.
	 */
	private FormData parseSAMLDataFromHTMLForm(String htmlBody) throws UnsupportedEncodingException{
		final String formString = "<form";
		if(htmlBody.indexOf(formString) == -1){
			return null;
		}else{
			final String actionString = "action=";
			int indexOfActionStart = htmlBody.indexOf(actionString) + actionString.length() + 1;
			int indexOfActionEnd = htmlBody.indexOf("\"", indexOfActionStart);
			final String action = htmlBody.substring(indexOfActionStart, indexOfActionEnd);
			if(action != null){
				FormData formData = new FormData();
				formData.setUrl(action);
				final String inputStartString = "<input";
				int indexOfInputStart = htmlBody.indexOf(inputStartString,indexOfActionEnd);
				final String formEndString = "</form>";
				int indexOfFormEnd = htmlBody.indexOf(formEndString);
				while(indexOfInputStart != -1 && indexOfInputStart < indexOfFormEnd){
					final String nameStartString = "name=\"";
					int indexOfNameStart = htmlBody.indexOf(nameStartString, indexOfInputStart);
					if(indexOfNameStart != -1){
						int indexOfNameEnd = htmlBody.indexOf("\"",indexOfNameStart + nameStartString.length());
						String name = htmlBody.substring(indexOfNameStart + nameStartString.length(), indexOfNameEnd);
						if(name != null){
							final String valueStartString = "value=";
							int indexOfValueStart = htmlBody.indexOf(valueStartString,indexOfNameEnd);
							// only a value attribute inside this input's own tag counts
							if(indexOfValueStart != -1 && indexOfValueStart < htmlBody.indexOf(">", indexOfNameEnd)){
								// char after equals char is parameter starting char
								String enclosingChar = htmlBody.substring(indexOfValueStart+6, indexOfValueStart+7);
								// For value="abc" the character after value= is the delimiter, so
								// the value runs from one past it to the next matching quote,
								// giving abc. A single-quoted value ends at the next single quote.
								int indexOfvalueEnd = htmlBody.indexOf(enclosingChar,indexOfValueStart+1 + valueStartString.length());
								String value = htmlBody.substring(indexOfValueStart + 1 + valueStartString.length(), indexOfvalueEnd);
								if(value != null){
									formData.getPostBodyParameters().put(name, URLEncoder.encode(value,"UTF-8"));
								}
							}
						}
					}
					// Searching again from just past this "<input" moves on to the next input tag,
					// even when the current one gave no usable name or value.
					indexOfInputStart = htmlBody.indexOf(inputStartString,indexOfInputStart + inputStartString.length());
				}
				return formData;
			}
		}
		return null;	
	}

}
