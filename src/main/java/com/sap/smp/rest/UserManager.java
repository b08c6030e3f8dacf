/*
 * Registers and deletes this device's application connection on a server by sending OData requests
 * through whichever of two request stacks the client connection offers, and turns their callbacks
 * into blocking calls. registerUser and deleteUser build a request and hand it to performRequest,
 * which sends it and waits on lockObject until onSuccess or onError for that stack parses the body
 * into settingsMap or stores an SMPException, then notifies. Back on the calling thread, the
 * stored error is cleared and rethrown, or the connection id is read from settingsMap and route
 * headers and isRegistered are updated. Results live in per-instance fields, not per request, so
 * one instance handles one request at a time. Asynchronous registration runs the same synchronous
 * path on its own thread and reports to the registration listener.
 */
package com.sap.smp.rest;

import android.util.Log;

import com.sap.mobile.lib.configuration.PreferencesException;
import com.sap.mobile.lib.request.BaseRequest;
import com.sap.mobile.lib.request.INetListener;
import com.sap.mobile.lib.request.IRequest;
import com.sap.mobile.lib.request.IRequestStateElement;
import com.sap.mobile.lib.request.IResponse;
import com.sap.mobile.lib.request.RouteManager;
import com.sap.mobile.lib.request.SUPRoute;
import com.sap.mobile.lib.sdmconfiguration.SDMPreferencesException;
import com.sap.mobile.lib.sdmconnectivity.ISDMNetListener;
import com.sap.mobile.lib.sdmconnectivity.ISDMRequest;
import com.sap.mobile.lib.sdmconnectivity.ISDMRequestStateElement;
import com.sap.mobile.lib.sdmconnectivity.ISDMResponse;
import com.sap.mobile.lib.sdmconnectivity.SDMBaseRequest;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;

/**
 * Gives two network stacks one blocking request model. A request is sent while holding lockObject,
 * the calling thread waits on it, and the listener callbacks either fill settingsMap or store
 * smpException before notifying.
 */
public final class UserManager implements ISDMNetListener, INetListener{

	/**
	 * Needed only for asynchronous registration; registerUser with isSynchronous false throws
	 * REGISTRATION_LISTENER_NULL when this is null.
	 */
	private SMPClientListeners.ISMPUserRegistrationListener registrationListener = null;
	/**
	 * Asked for an answer when a 401 response carries WWW-Authenticate CAPTCHA; when null, the
	 * error callbacks store CAPTCHA_LISTENER_NULL instead of retrying.
	 */
	private SMPClientListeners.ISMPCaptchaChallengeListener captchaChallengeListener = null;
	private ClientConnection clientConnection;
	/**
	 * Monitor that performRequest waits on and that every callback path notifies, except a captcha
	 * retry.
	 */
	private Object lockObject = new Object();
	/**
	 * Becomes true only when a synchronous registration yields a non-empty connection id, and
	 * false only after a successful delete.
	 */
	private boolean isRegistered = false;
	private SMPException tempException = null;
	/**
	 * Written by the callbacks and set to null on success; each caller reads it after the wait and
	 * resets it to null before throwing, so an old error is not seen by the next call.
	 */
	private SMPException smpException = null;
	/**
	 * Filled by the parser from success bodies; nothing in this class clears it, so keys from an
	 * earlier response stay until a later one overwrites them.
	 */
	private HashMap<String, String> settingsMap = new HashMap<String, String>();
	/**
	 * The last value read from settingsMap, which is null when the response had no connection id
	 * element.
	 */
	private String applicationConnectionID="";
	
	public UserManager(ClientConnection clientCon) {

		clientConnection = clientCon;
	}

	/**
	 * @param isSynchronous - true to send the request synchronously
	 * @return Boolean value to satisfy whether Registration was successful (always true when asynchronous)
	 * @throws SMPException Indicate Errors during Registration
	 */
	public boolean registerUser(boolean isSynchronous)
			throws SMPException {
		// A null captcha means no X-SUP-CAPTCHA-TEXT header is added.
		return registerUser(null, isSynchronous);
	}

	/** 
	 * @param captchaCode - Captcha text sent in the X-SUP-CAPTCHA-TEXT header, may be null
	 * @param isSynchronous - true to send the request synchronously
	 * @return Boolean value to satisfy whether Registration was successful (always true when asynchronous)
	 * @throws SMPException Indicate Errors during Registration
	 */
	public boolean registerUser(String captchaCode, boolean isSynchronous)
			throws SMPException {

		String post;
		try {
			// The thread calls registerUser(captchaCode, true), so the true returned here only
			// means the thread was started.
			if (!isSynchronous) {
				if (registrationListener != null) {
					new asyncUserRegistration(registrationListener,captchaCode)
							.start();
					// the result is delivered to the registration listener
					return true;
				} else {
					Log.e(null, "Registration Listener is null");
					throw new SMPException(SMPException.REGISTRATION_LISTENER_NULL,"Registration Listener is null");
				}
			} else {

				// Atom entry asking for a new connection, with DeviceType as its only property.
				post = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
						+ "<entry xmlns=\"http://www.w3.org/2005/Atom\"\n"
						+ "xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\"\n"
						+ "xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\">\n"
						+ "<title type=\"text\"/>\n<updated></updated>\n"
						+ "<author><name/></author>\n"
						+ "<category term=\"applications.Connection\" scheme=\"http://schemas.microsoft.com/ado/2007/08/dataservices/scheme\"/>\n"
						+ "<content type=\"application/xml\">\n"
						+ "<m:properties><d:DeviceType>Android</d:DeviceType>\n"
						+ "</m:properties>\n</content>\n</entry>";

				String Url = clientConnection.getServerHost()
						+ "/odata/applications/v1/"
						+ clientConnection.getApplicationID() + "/Connections";
				
				// The default request manager is used whenever it is non-null; otherwise the SDM
				// stack takes the same steps with its own types.
				if (clientConnection.getDefaultRequestManager() != null) {

					BaseRequest request = new BaseRequest();
					// getBytes uses the platform default charset, which on Android is UTF-8,
					// matching the charset in the Content-Type header.
					request.setData(post.getBytes());
					request.setRequestUrl(Url);
					request.setRequestMethod(IRequest.REQUEST_METHOD_POST);

					Map<String, String> postAction = new HashMap<String, String>();
					postAction.put("Content-Type",
							"application/atom+xml;charset=utf-8");
					if (captchaCode != null) {
						postAction.put("X-SUP-CAPTCHA-TEXT", captchaCode);
					}
					request.setHeaders(postAction);
					// Returns only after this instance's IRequest callbacks have notified
					// lockObject.
					performRequest(request);
					// The error is cleared before the throw so the next request on this instance
					// starts clean.
					if (getSmpException() != null) {
						tempException = getSmpException();
						setSmpException(null);
						throw new SMPException(tempException.getErrorCode(),
								tempException.getMessage());
					}

					// If the id is missing or empty, isRegistered keeps its earlier value, and
					// that value is what this method returns.
					applicationConnectionID = settingsMap.get("d:ApplicationConnectionId");
					if (applicationConnectionID != null && !applicationConnectionID.isEmpty()) {
						clientConnection.setAppConnID(applicationConnectionID);
						// Adding X-SUP-APPCID to this host's route makes later requests on that
						// route carry the new connection id.
						SUPRoute route = RouteManager.getRoute(clientConnection
								.getServerHost());
						route.setheaders("X-SUP-APPCID", applicationConnectionID);
						isRegistered = true;
					}

				} else {
					// Same steps as the branch above, using the SDM request, route and route
					// manager types.
					SDMBaseRequest request = new SDMBaseRequest();
					
					request.setData(post.getBytes());
					request.setRequestUrl(Url);
					request.setRequestMethod(IRequest.REQUEST_METHOD_POST);

					Map<String, String> postAction = new HashMap<String, String>();
					postAction.put("Content-Type",
							"application/atom+xml;charset=utf-8");
					if (captchaCode != null) {
						postAction.put("X-SUP-CAPTCHA-TEXT", captchaCode);
					}
					request.setHeaders(postAction);
					// Returns only after this instance's ISDMRequest callbacks have notified
					// lockObject.
					performRequest(request);
					if (getSmpException() != null) {
						tempException = getSmpException();
						setSmpException(null);
						throw new SMPException(tempException.getErrorCode(),
								tempException.getMessage());
					}

					applicationConnectionID = settingsMap.get("d:ApplicationConnectionId");
					if (applicationConnectionID != null && !applicationConnectionID.isEmpty()) {
						clientConnection.setAppConnID(applicationConnectionID);
						com.sap.mobile.lib.sdmconnectivity.SUPRoute route = com.sap.mobile.lib.sdmconnectivity.RouteManager.getRoute(clientConnection
								.getServerHost());
						route.setheaders("X-SUP-APPCID", applicationConnectionID);
						isRegistered = true;
					}

				}

			}

		} catch (SMPException e) {
			// Errors from either branch, including a missing registration listener, are rethrown
			// as a new exception with the same code and message.
			e.printStackTrace();
			throw new SMPException(e.getErrorCode(), e.getMessage());
		}
		return isUserRegistered();
	}

	/**
	 * Sends the request through the SDM request manager and blocks until a callback arrives.
	 * 
	 * @param request
	 */
	private void performRequest(ISDMRequest request) {
		
		// Routes the response to this instance's ISDMRequest onSuccess or onError.
		request.setListener(this);
		try {
			// Selects the socket connection handler before each send; a preference failure is only
			// printed and the request is still sent.
			clientConnection.getRequestManager().getPreferences().setStringPreference("SDM_CONNECTIVITY_HANDLER_CLASS_NAME",
		      	        "com.sap.mobile.lib.sdmconnectivity.SocketConnectionHandler");
		} catch (SDMPreferencesException e1) {
			e1.printStackTrace();
		}
		// lock execution until Network operation is complete
		synchronized (lockObject) {
			try {
				// Sent while lockObject is held, so the callback's notify cannot come before the wait.
				clientConnection.getRequestManager().makeRequest(request);
				// wait releases the monitor until a callback notifies; an interrupt ends the wait
				// silently, and the caller then reads whatever smpException and settingsMap hold.
				lockObject.wait();
			} catch (InterruptedException e) {
			}
		}
	}
	
	/**
	 * Sends the request through the default request manager and blocks until a callback arrives.
	 * 
	 * @param request
	 */
	private void performRequest(IRequest request) {
		// Routes the response to this instance's IRequest onSuccess or onError.
		request.setListener(this);
		try {
			// Both the registration POST and the delete DELETE are marked as core service
			// requests; only GET requests are left unmarked.
			if (request.getRequestMethod() != IRequest.REQUEST_METHOD_GET) {
				request.setCoreServiceRequest(true);
			}
			clientConnection.getDefaultRequestManager().getPreferences().setStringPreference("CONNECTIVITY_HANDLER_CLASS_NAME",
		      	        "com.sap.mobile.lib.request.SocketConnectionHandler");
		} catch (PreferencesException e1) {
			e1.printStackTrace();
		}
		// lock execution until Network operation is complete
		synchronized (lockObject) {
			try {
				// As in the SDM overload, the request is sent while the monitor is held, so the
				// notify cannot come before the wait starts.
				clientConnection.getDefaultRequestManager().makeRequest(request);
				lockObject.wait();
			} catch (InterruptedException e) {
			}
		}
	}
	
	/**
	 * Method to set User Registration Listener
	 * 
	 * @param registrationListener - UserRegistration Response Listener
	 */
	public void setUserRegistrationListener(
			SMPClientListeners.ISMPUserRegistrationListener registrationListener) {

		this.registrationListener = registrationListener;
	}

	/**
	 * @return The AppConnectionId registered on successful User Registration
	 * @throws SMPException
	 */
	public String getApplicationConnectionId() throws SMPException
	{
		// Read from the client connection rather than the local field, so it reflects whatever
		// registerUser or other code last stored there.
		return clientConnection.getAppConnID();
	}

	/**
	 * Method to delete the user from the server
	 * 
	 * @throws SMPException
	 *             When delete user fails
	 */
	public void deleteUser() throws SMPException {

		// Chooses the stack the same way registerUser does.
		if (clientConnection.getDefaultRequestManager() != null) {
			clientConnection.getDefaultLogger().v("SMP_REST", "Inside deleteUser()");
			// Addresses the connection by key, for example ".../app/Connections('abc')" for id
			// "abc".
			String Url = clientConnection.getServerHost()
					+ "/odata/applications/v1/"
					+ clientConnection.getApplicationID() + "/Connections('"
					+ clientConnection.getAppConnID() + "')";
			BaseRequest request = new BaseRequest();
			request.setRequestUrl(Url);
			request.setRequestMethod(IRequest.REQUEST_METHOD_DELETE);

			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Content-Type", "application/atom+xml");
			request.setHeaders(headers);
			performRequest(request);

			// Throwing here skips the route cleanup below, so a failed delete leaves headers,
			// cookies and isRegistered unchanged.
			if (getSmpException() != null) {
				tempException = getSmpException();
				setSmpException(null);
				clientConnection.getDefaultLogger().e("SMP_REST", "Couldn't delete the user.");
				throw new SMPException(tempException.getErrorCode(),tempException.getMessage());
			}
			// After a successful delete, the route drops the credentials, connection id and
			// cookies, so later requests to this host carry none of the removed registration.
			SUPRoute route = RouteManager.getRoute(clientConnection.getServerHost());
			route.removeHeader("Authorization");
			route.removeHeader("X-SUP-APPCID");
			route.cookieJar.clear();
			route.removeHeader("Cookie");

			clientConnection.getDefaultLogger().e("SMP_REST", "User deleted successfully.");
			isRegistered = false;
		} else {
			// The SDM branch logs through getLogger rather than getDefaultLogger, but otherwise
			// mirrors the branch above.
			clientConnection.getLogger().v("SMP_REST", "Inside deleteUser()");
			String Url = clientConnection.getServerHost()
					+ "/odata/applications/v1/"
					+ clientConnection.getApplicationID() + "/Connections('"
					+ clientConnection.getAppConnID() + "')";
			SDMBaseRequest request = new SDMBaseRequest();
			request.setRequestUrl(Url);
			request.setRequestMethod(IRequest.REQUEST_METHOD_DELETE);

			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Content-Type", "application/atom+xml");
			request.setHeaders(headers);
			performRequest(request);

			if (getSmpException() != null) {
				tempException = getSmpException();
				setSmpException(null);
				clientConnection.getLogger().e("SMP_REST", "Couldn't delete the user.");
				throw new SMPException(tempException.getErrorCode(),tempException.getMessage());
			}
			// Same cleanup on the SDM route for this host.
			com.sap.mobile.lib.sdmconnectivity.SUPRoute route = com.sap.mobile.lib.sdmconnectivity.RouteManager.getRoute(clientConnection.getServerHost());
			route.removeHeader("Authorization");
			route.removeHeader("X-SUP-APPCID");
			route.removeHeader("Cookie");
			route.cookieJar.clear();
			clientConnection.getLogger().e("SMP_REST", "User deleted successfully.");
			isRegistered = false;
	
		}
	}

	/**
	 * Method to check if the current user is registered
	 * 
	 * @return Returns boolean value - true or false
	 */
	public boolean isUserRegistered() {

		return isRegistered;
	}

	/**
	 * Ends in one of three ways: an error built from the HTTP status and body, an error built from
	 * the request state, or a resend of the request with a captcha answer.
	 */
	@Override
	public void onError(ISDMRequest req, ISDMResponse rsp,ISDMRequestStateElement state) {
		boolean retrying = false;
		try {
			// A null response means the request failed before an HTTP reply, so only the state
			// element describes the failure.
			if (rsp != null) {
				String errorContent = "";
				if (rsp.getEntity() != null) {
					// The body is read once and serves both as the captcha challenge and as the
					// text of the error message.
					errorContent = EntityUtils.toString(rsp.getEntity());
				}
				// Only a 401 whose WWW-Authenticate value equals CAPTCHA, ignoring case, leads to
				// captcha handling; any other status, for example 403 "Forbidden", becomes an
				// exception with code 403 and message "Forbidden: " followed by the body.
				if (rsp.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {

					if (rsp.getFirstHeader("WWW-Authenticate") != null) {

						if (rsp.getFirstHeader("WWW-Authenticate").getValue()
								.equalsIgnoreCase("CAPTCHA")) {

							if (captchaChallengeListener != null) {
								// The listener receives the challenge body and returns the answer
								// text, or null to give up.
								String returnCaptcha = captchaChallengeListener
										.validateCaptcha(errorContent);
								if (returnCaptcha != null) {
									// put replaces any earlier captcha header, so each retry
									// carries only the newest answer.
									Map<String, String> headers = req.getHeaders();
									headers.put("X-SUP-CAPTCHA-TEXT",returnCaptcha);
									req.setHeaders(headers);
									// The retry is sent without blocking this callback thread, and its
									// own callback wakes the original caller, so the finally block
									// does not. If validateCaptcha returns null, no error is stored
									// and no retry is sent.
									clientConnection.getRequestManager().makeRequest(req);
									retrying = true;
								}
							} else {
								setSmpException(new SMPException(SMPException.CAPTCHA_LISTENER_NULL,"Captcha listener is null"));
							}

						} else {
							setSmpException(new SMPException(rsp
									.getStatusLine().getStatusCode(), rsp
									.getStatusLine().getReasonPhrase()
									+ ": " + errorContent));
						}

					} else {

						setSmpException(new SMPException(rsp.getStatusLine()
								.getStatusCode(), rsp.getStatusLine()
								.getReasonPhrase()
								+ ": " + errorContent));

					}

				} else {

					setSmpException(new SMPException(rsp.getStatusLine()
							.getStatusCode(), rsp.getStatusLine()
							.getReasonPhrase()
							+ ": " + errorContent));

				}

			} else {

				if (state != null) {
					// The state's code is offset by 80000, so a state code of 5 becomes 80005; if
					// the state is null too, no error is stored and the waiting caller finds none.
					setSmpException(new SMPException(80000+state.getErrorCode(),state.getException().getMessage()));

				}

			}

		} catch (Exception e) {

			e.printStackTrace();
			// Any failure while reading the body or building the error becomes a message-only
			// exception, so the caller still gets an error.
			setSmpException(new SMPException(e.getMessage()));
		} finally {
			// This runs even when reading the entity or building the exception throws, so a thread
			// blocked in performRequest is always released, unless a captcha retry will release it.
			if (!retrying) {
				synchronized (lockObject) {
					lockObject.notify();
				}
			}
		}
		
	}

	/**
	 * Parses a non-empty body into settingsMap, clears any stored error and wakes the caller; if
	 * reading the body fails, the error is only printed and the call still counts as a success
	 * with nothing parsed.
	 */
	@Override
	public void onSuccess(ISDMRequest req, ISDMResponse rsp) {
		if (rsp != null) {
			String successContent = "";
			if (rsp.getEntity() != null) {
				try {
					successContent = EntityUtils.toString(rsp.getEntity());
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}

			SMPParser parser = new SMPParser();
			if (successContent != null && !successContent.equals("")) {
				parser.parseXmlFile(successContent, settingsMap);
			}

		}
		// A null error is what tells registerUser and deleteUser that the request succeeded.
		setSmpException(null);
		synchronized (lockObject) {
			lockObject.notify();
		}
		
	}
	/**
	 * Method to set the Captcha Challenge Listener
	 * 
	 * @param captchaListener - Captcha Response Listener
	 */
	
	public void setCaptchaChallengeListener(
			SMPClientListeners.ISMPCaptchaChallengeListener captchaListener) {

		this.captchaChallengeListener = captchaListener;
	}
	
	/**
	 * Read by callers only after performRequest returns.
	 */
	protected SMPException getSmpException() {
		return smpException;
	}

	protected void setSmpException(SMPException smpException) {
		this.smpException = smpException;
	}

	/** Internal thread that performs the user registration asynchronously
	 * and reports the result to the registration listener
	 */
	private final class asyncUserRegistration extends Thread {

		/**
		 * Captured when the thread is created, so a later setUserRegistrationListener call does
		 * not affect this run.
		 */
		private SMPClientListeners.ISMPUserRegistrationListener iodpUserRegistrationListener = null;
		private String captchaText;

		/**
		 * Constructor for creating async User Registration Instance
		 * @param registrationListener - Registration Response Listener
		 * @param captcha - String containing Captcha Code
		 */
		private asyncUserRegistration(
				SMPClientListeners.ISMPUserRegistrationListener registrationListener,
				String captcha) {

			captchaText = captcha;
			iodpUserRegistrationListener = registrationListener;
		}

		@Override
		public void run() {

			try {
				// Runs the blocking path on this thread, so only this thread waits for the
				// response.
				registerUser(captchaText, true);
				if (iodpUserRegistrationListener != null) {
					// A response without a connection id reports FAILURE with
					// REGISTRATION_FAILED_UNKNOWN_ERROR, unless isRegistered was already true from
					// an earlier registration.
					if (isUserRegistered()) {
						iodpUserRegistrationListener.onAsyncRegistrationResult(
								SMPClientListeners.ISMPUserRegistrationListener.State.SUCCESS,
								clientConnection, 0, "");
					} else {
						iodpUserRegistrationListener.onAsyncRegistrationResult(
								SMPClientListeners.ISMPUserRegistrationListener.State.FAILURE,
								clientConnection,
								SMPException.REGISTRATION_FAILED_UNKNOWN_ERROR,
								"Error in registering");
					}
				} else {
					// Without a listener, a successful result is only logged.
					Log.e(null,"iodpUserRegistrationListener is null");
				}
			} catch (SMPException e) {

				// Errors keep the code and message from registerUser; with no listener they are
				// dropped.
				if (iodpUserRegistrationListener != null) {
					iodpUserRegistrationListener.onAsyncRegistrationResult(
							SMPClientListeners.ISMPUserRegistrationListener.State.FAILURE,
							clientConnection, e.getErrorCode(), e.getMessage());
				}
			}
		}
	}

	/**
	 * Same handling as the ISDMRequest onSuccess, for requests sent through the default request
	 * manager.
	 */
	@Override
	public void onSuccess(IRequest aRequest, IResponse aResponse) {
		if (aResponse != null) {
			String successContent = "";
			if (aResponse.getEntity() != null) {
				try {
					successContent = EntityUtils.toString(aResponse.getEntity());
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}

			SMPParser parser = new SMPParser();
			if (successContent != null && !successContent.equals("")) {
				parser.parseXmlFile(successContent, settingsMap);
			}

		}
		setSmpException(null);
		synchronized (lockObject) {
			lockObject.notify();
		}
	}

	/**
	 * Same decision tree as the ISDMRequest onError, for requests sent through the default request
	 * manager.
	 */
	@Override
	public void onError(IRequest aRequest, IResponse aResponse, IRequestStateElement aRequestStateElement) {
		boolean retrying = false;
		try {
			if (aResponse != null) {
				String errorContent = "";
				if (aResponse.getEntity() != null) {
					errorContent = EntityUtils.toString(aResponse.getEntity());
				}
				if (aResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {

					if (aResponse.getFirstHeader("WWW-Authenticate") != null) {

						if (aResponse.getFirstHeader("WWW-Authenticate").getValue()
								.equalsIgnoreCase("CAPTCHA")) {

							if (captchaChallengeListener != null) {
								String returnCaptcha = captchaChallengeListener
										.validateCaptcha(errorContent);
								if (returnCaptcha != null) {
									Map<String, String> headers = aRequest.getHeaders();
									headers.put("X-SUP-CAPTCHA-TEXT",returnCaptcha);
									aRequest.setHeaders(headers);
									// The retry goes through the default request manager without
									// blocking, and its own callback later wakes the original
									// caller.
									clientConnection.getDefaultRequestManager().makeRequest(aRequest);
									retrying = true;
								}
							} else {
								setSmpException(new SMPException(SMPException.CAPTCHA_LISTENER_NULL,"Captcha listener is null"));
							}

						} else {
							setSmpException(new SMPException(aResponse
									.getStatusLine().getStatusCode(), aResponse
									.getStatusLine().getReasonPhrase()
									+ ": " + errorContent));
						}

					} else {

						setSmpException(new SMPException(aResponse.getStatusLine()
								.getStatusCode(), aResponse.getStatusLine()
								.getReasonPhrase()
								+ ": " + errorContent));

					}

				} else {

					setSmpException(new SMPException(aResponse.getStatusLine()
							.getStatusCode(), aResponse.getStatusLine()
							.getReasonPhrase()
							+ ": " + errorContent));

				}

			} else {

				if (aRequestStateElement != null) {
					// Same 80000 offset as in the ISDMRequest onError.
					setSmpException(new SMPException(80000+aRequestStateElement.getErrorCode(),aRequestStateElement.getException().getMessage()));

				}

			}

		} catch (Exception e) {

			e.printStackTrace();
			setSmpException(new SMPException(e.getMessage()));
		} finally {
			// Skipped after a captcha retry, because the retry's own callback performs the notify.
			if (!retrying) {
				synchronized (lockObject) {
					lockObject.notify();
				}
			}
		}
	}
}
