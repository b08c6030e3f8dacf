package com.sap.mobile.lib.request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * This interface includes the methods for the IResponse object returned by socket client.
 */
public interface IResponse extends HttpResponse {

	/**Get the corelation id. **/
	public String getCorelationId();
	/**Get the http response headers **/
	public Map<String, String> getHeadersMap();

	/**Get the cookie passed with response **/
	public String getCookie();

	/** Sets the corelation id. **/
	public void setCorelationId(String str);


	/**
	 * Read the data content in file chunks. The chunk size is mentioned while persisting.
	 * Before calling for next iteration, the inputstream needs to be read fully.
	 * @param buffer the buffer to read into.
	 * @param blocklen the block length.
	 */
	
	public int getDataStream(byte[] buffer,int blocklen);
	
	/**
	 * Reads the data into the given buffer.
	 * @param buffer the buffer to read into.
	 * @param currentOffset the offset to read from.
	 * @param bLen length of the data.
	 * @param strEncoding Mention the encoding of the source content.
	 */
	public int getDataStream(byte[] buffer,int currentOffset ,int bLen,String strEncoding);

	/**
	 * Returs the status of the underlying stream is if still to be read or no data available.
	 * @return true if still data is to be read from the underlying stream,else false. 
	 */
	public boolean isDataAvailable();

	/**Returns the current read offset. This is useful when reading from the underlying stream which is persisteded in parts.
	 */
	public int getCurrentOffset();

	/** Returns the hashmap conating the request ids with their resonses  **/
	public HashMap<IRequest, HttpResponse> getBatchResponseMap();

	/** Returns the response received for the batch request.**/
	public ArrayList<HttpResponse> getBatchResponse();
}
