package com.sap.gwpa.proxy;

/**
 * Represents the request status.
 *
 */
public class RequestStatus {
	
	/**
	 * Nothing here checks the arguments, so callers must allow for a null exception or message.
	 */
	private StatusType type;
	private Throwable exception;
	private String message;

	public RequestStatus(StatusType type, Throwable exception, String message){
		this.type = type;
		this.exception = exception;
		this.message = message;
	}
	
	public StatusType getType() {
		return type;
	}
	public Throwable getException() {
		return exception;
	}
	public String getMessage() {
		return message;
	}

	public enum StatusType {
		OK, // useful to notify the user that an operation has been done successfully
		PARSE_ERROR, // useful to notify the user of a parsing problem in the response body
		SERVER_ERROR // useful to notify that there was a HTTP error or server error and the affected method
	}
}
