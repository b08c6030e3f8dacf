/*
 * A mutable outcome record. Every constructor delegates to the three-argument one, so the status
 * code is always derived the same way. Without a response or a status line the status stays 0
 * until setHttpStatusCode is called, and the default constructor gives error code 0.
 */
package com.sap.mobile.lib.request;

import com.sap.mobile.lib.sdmconnectivity.ISDMRequestStateElement;

import org.apache.http.HttpResponse;

/**
 * The state of a finished request. A state built with a response takes its HTTP status code
 * from the response's status line.
 */
public class RequestStateElement implements ISDMRequestStateElement {

	private int errorCode;
	private int httpStatusCode;
	private HttpResponse httpResponse;
	private Exception exception;

	public RequestStateElement() {
		this(0, null, null);
	}

	public RequestStateElement(int errorCode) {
		this(errorCode, null, null);
	}

	public RequestStateElement(int errorCode, Exception exception) {
		this(errorCode, null, exception);
	}

	public RequestStateElement(int errorCode, HttpResponse httpResponse) {
		this(errorCode, httpResponse, null);
	}

	/**
	 * Example: error code 1 with a reply whose status line is 404 gives getHttpStatusCode 404. The
	 * setters later change only their own field and never the stored response.
	 */
	public RequestStateElement(int errorCode, HttpResponse httpResponse, Exception exception) {
		this.errorCode = errorCode;
		this.httpResponse = httpResponse;
		this.exception = exception;
		if (httpResponse != null && httpResponse.getStatusLine() != null) {
			this.httpStatusCode = httpResponse.getStatusLine().getStatusCode();
		}
	}

	@Override
	public int getErrorCode() {
		return errorCode;
	}

	@Override
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	@Override
	public int getHttpStatusCode() {
		return httpStatusCode;
	}

	@Override
	public void setHttpStatusCode(int httpStatusCode) {
		this.httpStatusCode = httpStatusCode;
	}

	@Override
	public HttpResponse getHttpResponse() {
		return httpResponse;
	}

	@Override
	public Exception getException() {
		return exception;
	}
}
