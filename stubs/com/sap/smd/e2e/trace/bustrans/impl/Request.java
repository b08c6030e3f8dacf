/*
 * Stand-in for SAP's end-to-end trace library (com.sap.smd.e2e.trace), which no registry serves:
 * a traced request.
 */
package com.sap.smd.e2e.trace.bustrans.impl;

import java.util.LinkedHashMap;
import java.util.Map;

public class Request {

	String content = "";
	Map<String, String> headers = new LinkedHashMap<String, String>();
	long sentBytes;
	String transactionId;

	public void setContent(String content) {
		this.content = content;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(headers);
	}

	public void setSentBytes(long sentBytes) {
		this.sentBytes = sentBytes;
	}
}
