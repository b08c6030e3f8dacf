package com.sap.smp.rest;

/**
 * This is a class which extends java.lang.Exception <br>
 * It carries an error code together with an optional message so that the
 * client code gets meaningful information as to what has gone wrong in the library
 */
public class SMPException extends Exception {
	
	/**
	 * Error while accessing the server.
	 */
	public static final int HTTP_ERROR = 80001;
	
	/**
	 * Error parsing a response.
	 */
	public static final int PARSE_ERROR = 80002;
	
	/**
	 * Error connecting to the network when trying to access the server.
	 */
	public static final int NETWORK_ERROR = 80003;
	
	/**
	 * Error during authentication.
	 */
	public static final int AUTHENTICATION_ERROR = 80004;
	
	/**
	 * Error when at least one of the input fields is null
	 */
	public static final int ANY_INPUT_FIELD_NULL = 70000;
	
	/**
	 * Error when an application user is already registered
	 */
	public static final int APPLICATION_USER_ALREADY_REGISTERED = 70001;
	
	/**
	 * Error when an application user is not registered
	 */
	public static final int APPLICATION_USER_NOT_REGISTERED = 70002;
	
	/**
	 * Unknown error occurred while trying to register the application user
	 */
	public static final int REGISTRATION_FAILED_UNKNOWN_ERROR = 70003;
	
	/**
	 * Error when the registration listener object is null
	 */
	public static final int REGISTRATION_LISTENER_NULL = 70004;
	
	/**
	 * Error occurred while parsing a response in the internal format
	 */
	public static final int SUP_INTERNAL_PARSING_ERROR = 70005;
	
	/**
	 * Error when no response is received from the server.
	 */
	public static final int EMPTY_RESPONSE_FROM_SERVER = 70006;
	
	/**
	 * An already initialized Object is being attempted to initialize again
	 */
	public static final int SINGLETON_INITIALIZATION_FAILED = 70007;
	
	/**
	 * An attempt was made to update the readonly fields in the settings 
	 */
	public static final int UPDATE_SETTINGS_CONTAINS_READONLY_FIELDS = 70008;
	
	/**
	 *  The captcha listener object is null
	 */
	public static final int CAPTCHA_LISTENER_NULL = 70009;
	
	/**
	 * Error during the initialization of a class or component
	 */
	public static final int CLASS_INITIALIZATION_FAILED = 70010;
	
	/**
	 * E2E tracing had not been started
	 */
	public static final int E2E_NOT_STARTED = 70011;
	
	/**
	 * Error while uploading E2E trace
	 */
	public static final int BTX_UPLOAD_ERROR = 70012;
	
	/**
	 * Application ID is Null
	 */
	public static final int APPLICATION_ID_NULL = 71001;
	
	/**
	 * JSON object could not be created from the response received
	 */
	public static final int JSON_PARSING_FAILED = 71002;
	
	/**
	 * The moduleID is invalid
	 */
	public static final int INVALID_MODULE_ID = 73004;

	/**
	 * Stays 0 when the exception is built from a message alone. onError does this when reading a
	 * response fails, so getErrorCode then returns 0.
	 */
	private int errorCode = 0;

	/**
	 * Leaves the message null. toString then appends " Message: null", because it skips only an
	 * empty message.
	 */
	public SMPException(int code) {
		errorCode = code;
	}

	/**
	 * onError also passes HTTP status codes here, so the code may be either one of the constants
	 * above or a status such as 404.
	 */
	public SMPException(int code, String msg) {
		super(msg);
		errorCode = code;
	}

	public SMPException(String msg) {
		super(msg);

	}

	/**
	 * @return errorCode
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * returns the string with the error message and the errorcode
	 */
	@Override
	public String toString() {

		// For example, code 70012 with message "Error uploading E2E trace" gives "Error: 70012
		// Message: Error uploading E2E trace".
		String sMsg = "Error: " + errorCode;
		if (!"".equals(getMessage())) {
			sMsg = sMsg + " Message: " + getMessage();
		}
		return sMsg;
	}

}
