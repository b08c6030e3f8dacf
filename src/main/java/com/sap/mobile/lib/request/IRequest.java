package com.sap.mobile.lib.request;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Map;

/**This provides methods that needs to be implemented. Also provides priority and request types related
 *  defines for the implementing class to use.
 */
public interface IRequest extends Serializable{
	
	 public static final int PRIORITY_NORMAL = 2;
	 public static final int PRIORITY_HIGH = 3; 
	 
	 /**
	  * One mode per conditional ETag header: If-Match, If-None-Match and If-Range.
	  */
	 public static final int ETAG_IF_MATCH    	= 1;
	 public static final int ETAG_IF_NONE_MATCH 	= 2;
	 public static final int ETAG_IF_RANGE      	= 3;
	 
	 /**
	  * Method codes start at 1; 0 is not a defined method.
	  */
	 public static final int REQUEST_METHOD_GET 	= 1;
	 public static final int REQUEST_METHOD_POST 	= 2;
	 public static final int REQUEST_METHOD_PUT 	= 3;
	 public static final int REQUEST_METHOD_DELETE = 4;
	
	
	
	/**Provides the request passed data. **/
	public byte[] getData();
	 
	/** Sets the data that needs to be passed with request **/
	public void setData(byte []data);
	
	/**Passes the callback listener **/
	public INetListener getListener();
	 
	/**Sets the callback listener **/
	public void setListener(INetListener listener);
	
	/**Provides the http headers  **/
	public Map<String, String> getHeaders();
	 
	/**Sets the http headers **/
	public void setHeaders(Map<String, String> headers);
	
	/**Provides the request priority **/
	public int getPriority();
	
	/**Sets the priority of the request **/
	public void setPriority(int priority);
	 
	/**Gets the Request method **/
	public int getRequestMethod();
	 
	/**Sets the Request method **/
	public void setRequestMethod(int method) ;
	
	/**Gets the Request url assigned **/
	public String getRequestUrl();
	 
	/**Sets the Request url **/
	public void setRequestUrl(String url);
	
	/**Checks if delta handling need to be disabled whle persisting data. **/
	public boolean isDeltaHandlingDisabled();
	 
	/**Disables delta handling while persisting data. **/
	public void disableDeltaHandling(boolean bDeltaHandling);
	 
	/** Provides requests cache URl key**/
	public String getCacheUrlKey();
	 
	/**Sets the request cache URl key **/
	public void setCacheUrlKey(String cacheKey);
	 
	/**Provides requests cache entry id**/
	public String getCacheEntryId();
	 
	/**Sets the request cache entry **/
	public void setCacheEntryId(String id);
	 
	/**Provides passport for this request**/
	public String getPassport();

	/** Sets the Transaction ID that needs to be corelated to core services **/
	public void setTransId(String transID);
	 
	 
	/** Gets the transaction ID that needs to be corelated to core services **/
	public String getTransId();
	 
	/**
	 * DBWrapper does not persist a request whose blob id is null, and uses this id to find, update
	 * and delete its stored row, so it should be unique within a queue.
	 */
	public void setBlobId (String str);
	 
	 
	public String getBlobId ();
	 
	/**Sets the passport for this request**/
	public void setPassport(String passport);
	 
	/**Whether cookies are used for this request**/
	public boolean useCookies();
	 
	/**Marks this request as a core service request**/
	public void setCoreServiceRequest(boolean bCoreSerReq);
	 
	/**Checks whether this request is a core service request**/
	public boolean isCoreServiceRequest();
	
	/** Get request TAG**/
	public String getRequestTAG();
	 
	/**Set request TAG**/
	public void setRequestTAG (String reguestTAG);
	 
	public InputStream getDataStream();
	 
	public void setDataStream(InputStream dataStream);
	 
	public boolean isStreamEnabled();
	 
	public void setStreamEnabled(boolean stream);

}
