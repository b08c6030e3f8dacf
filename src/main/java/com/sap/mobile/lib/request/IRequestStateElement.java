/*
 * A view of a finished request's outcome that can be read and changed. It pairs the library error
 * code with the HTTP status, the raw reply and any thrown exception.
 */
package com.sap.mobile.lib.request;

import org.apache.http.HttpResponse;

/**
 * The state of a finished request. Error codes: -1 success, 0 unknown, 1 HTTP error, 2 parse
 * error, 3 network error, 4 authentication needed (401), 5 client error (400 or no valid handler).
 */
public interface IRequestStateElement {

	public int getErrorCode();

	public void setErrorCode(int errorCode);

	public int getHttpStatusCode();

	public void setHttpStatusCode(int httpStatusCode);

	public HttpResponse getHttpResponse();

	public Exception getException();
}
