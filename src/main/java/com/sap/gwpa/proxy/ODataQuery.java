package com.sap.gwpa.proxy;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Builder for an OData query that can be used to load specific data.
 *
 */
public class ODataQuery {
	
	public static final String TOP = "$top";
	public static final String FILTER = "$filter";
	public static final String ORDER_BY = "$orderby";
	public static final String SELECT = "$select";
	public static final String EXPAND = "$expand";
	
	private static final String UTF_8 = "UTF-8"; 
	
	private URL url;
	/**
	 * Keys and values are stored already encoded. A repeated key replaces its value. Being a
	 * HashMap, getUrl emits parameters in map order, not insertion order.
	 */
	private Map<String, String> urlParametersMap;
		
    public ODataQuery(String baseUrl) throws MalformedURLException{
        this.url = new URL(baseUrl);
        this.urlParametersMap = new HashMap<String,String>();
    }
    
    /**
     * Adds the specified URL OData query parameter value for the specified key to the query.
     * If the key is present in the URL parameter map, the value will be replaced.
     * For OData system query option the key must start with a $ (e.g. $top). 
     * An example of usage is addParameter("$filter", "title eq 'some-value'")
     * 
     * @param key the query key
     * @param value the query value
     * @return the query object itself
     * @throws UnsupportedEncodingException
     */
    public ODataQuery addParameter(String key, String value) throws UnsupportedEncodingException{
    	// A null key or value is rejected with IllegalArgumentException before any encoding.
    	if(key == null || value == null){
    		throw new IllegalArgumentException();
    	}
    	String encodedKey = this.encodeKeyForUrl(key);
    	String encodedValue = this.encodeValueForUrl(value);
        this.urlParametersMap.put(encodedKey, encodedValue);
        return this;
    }
    
    /**
     * Adds the top query system option to the url.
     * 
     * @param topInt specifies the number of the elements that will be retrieved for the result of the query. 
     * @return the query object itself
     * @throws UnsupportedEncodingException
     */
	public ODataQuery top(int topInt) throws UnsupportedEncodingException{
		// For example, top(20) stores $top=20.
		this.addParameter(TOP, String.valueOf(topInt));
		return this;
	}
	
	/**
	 * Adds the   filter query system option to the url.
	 * 
	 * @param filterString specifies the filter string expression. For example, filter(Name eq 'SomeName').
	 * @return the query object itself
	 * @throws UnsupportedEncodingException
	 */
	public ODataQuery filter(String filterString) throws UnsupportedEncodingException{
		this.addParameter(FILTER, filterString);
		return this;
	}
	
	/**
	 * Adds the  order query system option to the url.
	 * 
	 * @param orderByString specifies the ordering expression. For example, orderBy(Name asc)
	 * @return the query object itself
	 * @throws UnsupportedEncodingException
	 */
	public ODataQuery orderBy(String orderByString) throws UnsupportedEncodingException{
		this.addParameter(ORDER_BY, orderByString);
		return this;
	}
	
	/**
	 * Adds the    select query system option to the url.
	 * 
	 * @param selectString specifies the selection string expression. For example, select(Name, Id)
	 * @return the query object itself
	 * @throws UnsupportedEncodingException
	 */
	public ODataQuery select(String selectString) throws UnsupportedEncodingException{
		this.addParameter(SELECT, selectString);
		return this;
	}
	
	/**
	 * Adds the  expand query system option to the url.
	 * 
	 * @param expandString specifies the expand string expression. For example, expand(_SOItem)
	 * @return the query object itself
	 * @throws UnsupportedEncodingException
	 */
	public ODataQuery expand(String expandString) throws UnsupportedEncodingException{
		this.addParameter(EXPAND, expandString);
		return this;
	}
	
	/**
	 * Returns the encoded URL query after building it with the right parameters.
	 * 
	 * @return the URL query string
	 */
	public String getUrl(){
		String ret = null;
		if(this.url != null){
			StringBuffer tmpUrl = new StringBuffer(this.url.toString());
			for(String key: this.urlParametersMap.keySet()){
				// If the base URL already has a query, every parameter is joined with "&".
				// Otherwise the first one gets "?". A base ".../SOHeaders" with $top=5 becomes
				// ".../SOHeaders?$top=5".
				if(tmpUrl.toString().contains("?")){
					tmpUrl.append("&");
					tmpUrl.append(key);
					tmpUrl.append("=");
					tmpUrl.append(this.urlParametersMap.get(key));
				}else{
					tmpUrl.append("?");
					tmpUrl.append(key);
					tmpUrl.append("=");
					tmpUrl.append(this.urlParametersMap.get(key));
				}
			}
			ret = tmpUrl.toString();
		}
		return ret;
	}
	
	private String encodeKeyForUrl(String key) throws UnsupportedEncodingException {
		// URLEncoder turns "$" into "%24", which is put back so system options appear as "$top".
		// The rest stays form-encoded.
		return URLEncoder.encode(key, UTF_8).replace("%24", "$");
	}
	
    private String encodeValueForUrl(String value) throws UnsupportedEncodingException{
    	// Spaces become "+" and quotes become "%27", so "title eq 'x'" becomes "title+eq+%27x%27".
    	return URLEncoder.encode(value, UTF_8);
    }
}
