package com.sap.gwpa.proxy.connectivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Class is used to hold a form URL and its post body parameters.
 *
 */
public class FormData {
	private String url;
	private Map<String, String> postBodyParameters;
	
	public FormData() {		 
		// Starts with an empty map so getBodyFromParameters works before any set.
		postBodyParameters = new HashMap<String, String>();
	}
	
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	
	public Map<String, String> getPostBodyParameters() {
		return postBodyParameters;
	}

	public void setPostBodyParameters(Map<String, String> postBodyParameters) {
		this.postBodyParameters = postBodyParameters;
	}

	/**
	 * A convenience function to generate the post body data from a map of parameters
	 * @return
	 */
	public String getBodyFromParameters () {
		StringBuilder postBody = new StringBuilder();
		// Joins pairs as key=value with & between, e.g. {a=1, b=2} gives "a=1&b=2". Order follows
		// HashMap iteration and text is inserted unencoded; an empty map gives "".
		for ( String key : postBodyParameters.keySet() ) {
			if ( postBody.length() > 0 ) {
				postBody = postBody.append("&");
			}
			String param = String.format("%s=%s", key, postBodyParameters.get(key));
			postBody = postBody.append(param);
		}
		return postBody.toString();
	}
}
