package com.sap.mobile.lib.request;

import com.sap.mobile.lib.configuration.IPreferences;
import com.sap.mobile.lib.configuration.PreferencesException;
import com.sap.mobile.lib.supportability.ILogger;
import com.sap.mobile.lib.supportability.Logger;
import com.sap.smd.e2e.trace.bustrans.BusTransXmlWriter;
import com.sap.smd.e2e.trace.bustrans.impl.Request;
import com.sap.smd.e2e.trace.bustrans.impl.Response;
import com.sap.smd.e2e.trace.bustrans.impl.TraceController;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.util.EntityUtils;

/**
 * Takes requests from the RequestManager queue and executes them on its own
 * thread. This class studies the response from {@link ConnectionFactory} and
 * determines if the response was an error or a success. Based on that it calls
 * the appropriate event handler. Also provides methods to terminate the
 * request.
 */
final class SocketConnectionHandler extends AbstractConnectionHandler {
	public static final int HOST = 1;
	public static final int PATH = 2;
	public static final int SSL = 3;
	protected ConnectionFactory mConnectionFactory;
	protected static int instanceNr = 0;
	protected boolean isStarted = false;
	private boolean mLetThreadTimeOut;
	private Timer mTimer;
	private boolean finishCurrentRequest = false;
	int counter;
	ArrayList<IRequest> requestList;
	String m_realm;
	boolean sendAuthenticaFailed = false;
	boolean retriedWithCredentials = false;
	String m_schemaName = "";

	/**
	 * Constructor for {@link SocketConnectionHandler} object.
	 * 
	 * @param requestManager
	 *            request manager reference.
	 *            This reference will be used to get the next request object
	 *            from the queue.
	 * @param logger
	 *            The ILogger instance.
	 * @param preferences
	 *            The IPreferences instance.
	 */
	public SocketConnectionHandler(IRequestManager requestManager,
			ILogger logger, IPreferences preferences,Boolean isModifyingRequestQueue) {
		super(requestManager, logger, preferences);
		// instanceNr is static and shared by all instances. It numbers threads in creation order.
		instanceNr++;
		// Create new ConnectionFactory instance
		mConnectionFactory = new ConnectionFactory(logger, requestManager,
				preferences);
		// Name this thread properly
		setName("SocketConnectionHandler #" + instanceNr);
		// Write log
		if (mLogger.getLogLevel() <= 3) {
			StringBuilder str = new StringBuilder();
			str.append("Starting SocketConnectionHandler instance #");
			str.append(instanceNr);
			str.append(" with RequestManager:");
			str.append(requestManager.toString());
			str.append(" Logger:");
			str.append(logger.getClass().getName());
			str.append(" Preferences:");
			str
					.append((preferences == null ? "null!" : preferences
							.toString()));
			mLogger.d("Connectivity", str.toString());
		}
		this.isModifyingRequestQueue = isModifyingRequestQueue;
	}

	/**
	 * Starts the thread. This will continuously look into the queue for
	 * new {@link IRequest} to be executed. If there is none it sleeps for 200ms
	 * and watches again.
	 */
	@Override
	public void run() {
		isStarted = true;
		int timeoutCount = 0;
		while (true) {
			// If we should not terminate and queue is empty, wait for 200ms.
			// But max 180 seconds if thread timeout is used.
			while (!mRequestManager.hasRequests(isModifyingRequestQueue) && !mStop
					&& timeoutCount < 900) {
				try {
					sleep(200);
					if (mLetThreadTimeOut)
						timeoutCount++;
				} catch (InterruptedException ex) {
					// An interrupt is only logged. Only mStop ends the loop.
					mLogger.e("Connectivity",
							"Socket connection thread InterruptedException", ex);
				}
			}
			// See if we should terminate
			if ((mStop)
					|| (mLetThreadTimeOut && timeoutCount >= 900 && !mRequestManager
							.hasRequests(isModifyingRequestQueue))) {

				break;

			}
			// We have something in queue and we should not terminate
			timeoutCount = 0;
			while (mRequestManager.hasRequests(isModifyingRequestQueue)) {
				// Should we too terminate
				if (mStop) {
					break;
				}
				// Process the received object
				processRequestsFromQueue();
			}
		}

	}

	/**
	 * Makes an HTTP call based on the information in the request object. Also
	 * based on the result this method calls the appropriate error
	 * event handlers. On success the appropriate event handler onSuccess() is
	 * called.
	 * 
	 * @return 64000 if request was successful or any other error code.
	 */
	@Override
	public synchronized int makeHttpRequest() {
		// We need to write our log with this priority id's
		String LOGID_CONN = "Connectivity";
		long perfStart = 0;
		// Check the request and its listener
		if (mRequest == null) {
			mLogger.e(LOGID_CONN, "Request is null!");
			return 64001;
		}

		// && binds tighter than ||. Rejected are: online non-core requests without a listener,
		// offline non-core requests other than GETs when the manager has no listener, and
		// offline non-core GETs without their own listener. Core service requests
		// always pass.
		if (mRequest.getListener() == null
				&& !RequestManager.isOffline()&&!mRequest.isCoreServiceRequest() || RequestManager.isOffline()&&!mRequest.isCoreServiceRequest() && mRequestManager.getListener() == null
				&& mRequest.getRequestMethod() != IRequest.REQUEST_METHOD_GET || RequestManager.isOffline()&&!mRequest.isCoreServiceRequest() && mRequest.getListener() == null
				&& mRequest.getRequestMethod() == IRequest.REQUEST_METHOD_GET) {
			mLogger.e(LOGID_CONN, "Request has no listener set!");
			return 64001;
		}
		if (mRequest.getRequestMethod() != IRequest.REQUEST_METHOD_GET
				&& RequestManager.isOffline()&& !mRequest.isCoreServiceRequest() && mRequestManager.getListener() != null) {

			// In offline mode the manager's listener replaces any listener the request carries.
			mRequest.setListener(mRequestManager.getListener());
			mLogger.e(LOGID_CONN, "Listener set for the request.");

		}
		// Check the log level
		if (mLogger.getLogLevel() == 1){
			perfStart = System.currentTimeMillis();
		}

		// Reset our variables
		finishCurrentRequest = false;
		// Cleared per request so that a cancel of the previous request does not end this one.
		int status = 0;

		String path = mRequest.getRequestUrl();
		// Makes sure that we don't have null requests
		if (path != null) {
			// If we have received a back end language info, we add that to all
			// the "URL"'s
			path = addBackendLanguageToUrl(path);
			// Process the URL to some meaningful format
			path = processUrl(path);
			if (mLogger.getLogLevel() <= 3) {
				mLogger
						.d(
								LOGID_CONN,
								new StringBuilder().append("Request URL:")
										.append(path).toString());
			}
			/*
			 * Performs the request; a 307 redirect is followed once, to its
			 * Location.
			 */
			IRequestStateElement sDMRequestStateElement = null;
			int retryCount = 0;
			// Every status leaves after one pass; the 307 branch sends the request to the Location
			// within its pass, and the reply to that is handled below like any other.
			while (!this.finishCurrentRequest && retryCount < 1) {
				// Normalize an upper-case HTTPS scheme to lower case.
				if (path.startsWith("HTTPS")) {
					path = new StringBuilder().append("https").append(
							path.substring(5, path.length())).toString();
				}
				/*
				 * Make a single request and get the sDMRequestStateElement
				 */
				sDMRequestStateElement = performRequest(path);
				status = sDMRequestStateElement.getHttpStatusCode();
				if (mLogger.getLogLevel() <= 3) {
					mLogger
							.d(
									LOGID_CONN,
									new StringBuilder().append(
											"Request status:").append(
											status).toString());
				}
				if (status == 307) {
					try {
						path = sDMRequestStateElement.getHttpResponse().getFirstHeader("Location").getValue();
						if (path.startsWith("/")) {
							String baseurl = this.mRequestManager
									.getConnectivityParameters().getBaseUrl();

							String netprotocol = "http://";
							// A base URL shorter than five characters throws here, which is
							// handled by the catch below.
							if (baseurl.substring(0, 5).equalsIgnoreCase(
									"https"))
								netprotocol = "https://";
							String host = getHost(baseurl);
							path = new StringBuilder().append(netprotocol)
									.append(host).append(path).toString();
						}
						path = processUrl(path);

						sDMRequestStateElement = performRequest(path);
						status = sDMRequestStateElement.getHttpStatusCode();
					} catch (Exception e) {
						mLogger.e(LOGID_CONN, "Error", e);
						IRequestStateElement rse = new RequestStateElement(
								3, e);
						if (!RequestManager.isOffline()) {
							mRequest.getListener().onError(
									mRequest,
									(IResponse) sDMRequestStateElement
											.getHttpResponse(), rse);
							return 64001;
						} else {
							mLogger
									.d(
											LOGID_CONN,
											" No network connectivity. Terminiating the request execution temporarily.");
							mRequest
									.getListener()
									.onError(
											mRequest,
											(IResponse) sDMRequestStateElement
													.getHttpResponse(), rse);
							terminate();
							return -999;
						}
					}
				}
				if (RequestManager.isOffline()&&!mRequest.isCoreServiceRequest() && sDMRequestStateElement
						.getErrorCode() == 3 && mRequest.getRequestMethod() != IRequest.REQUEST_METHOD_GET) {
					mLogger
							.d(
									LOGID_CONN,
									" Network error. Terminiating the request execution temporarily.");
					// This path terminates the handler and returns -999 without notifying any
					// listener.
					terminate();
					return -999;
				} else if (sDMRequestStateElement.getErrorCode() != -1
						&& sDMRequestStateElement.getErrorCode() != 4) {
					// Codes -1, from success or cancel, and 4, for a 401, are not reported here. A
					// 401 is handled after the loop.
					mRequest.getListener().onError(mRequest,
							(IResponse) sDMRequestStateElement.getHttpResponse(),
							sDMRequestStateElement);
				}
				retryCount++;
				if (!containsCode(status, codeArray))
					break;
			}

			if (status == 401) {
				if (this.sendAuthenticaFailed) {
					HttpChannelListeners.Authenticationschema authSchema = new HttpChannelListeners.Authenticationschema();
					authSchema.realm = this.m_realm;
					authSchema.schemaName = this.m_schemaName;
					SUPRoute route = RouteManager.getRoute(path);
					route.setheaders("realm", this.m_realm);
					route.setheaders("schema", this.m_schemaName);
					if (RequestManager.authenticationListener != null) {
						HttpChannelListeners.ICredential credentials = this.retriedWithCredentials ? null
								: RequestManager.authenticationListener.OnAuthenticationFailed(authSchema,
										sDMRequestStateElement.getHttpResponse());
						if (credentials != null) {
							authSchema.processChallenge(credentials, mRequest);
							// The retry runs the whole method again recursively, once: a 401 to it is
							// reported without asking again. Its result is discarded, and this call
							// still returns 2561.
							this.retriedWithCredentials = true;
							this.sendAuthenticaFailed = false;
							this.makeHttpRequest();
							this.retriedWithCredentials = false;
						} else {
							mRequest.getListener().onError(mRequest, (IResponse) sDMRequestStateElement.getHttpResponse(),
									sDMRequestStateElement);
						}
					} else {
						mRequestManager.terminate();
						mRequest.getListener().onError(mRequest,
								(IResponse) sDMRequestStateElement
										.getHttpResponse(),
								sDMRequestStateElement);
					}
				} else {
					mRequestManager.terminate();
					mRequest.getListener().onError(mRequest,
							(IResponse) sDMRequestStateElement.getHttpResponse(),
							sDMRequestStateElement);
				}
				return 2561;
			}
			if (status == 407) {
				// The listener was told of the 407 in the loop above.
				if (!this.sendAuthenticaFailed) {
					mRequestManager.terminate();
				} else {
					HttpChannelListeners.Authenticationschema authSchema = new HttpChannelListeners.Authenticationschema();
					authSchema.realm = this.m_realm;
					authSchema.schemaName = this.m_schemaName;
					SUPRoute route = RouteManager.getRoute(path);
					route.setheaders("realm", this.m_realm);
					route.setheaders("schema", this.m_schemaName);
					HttpChannelListeners.ICredential credentials = RequestManager.authenticationListener == null ? null
							: RequestManager.authenticationListener.OnAuthenticationFailed(authSchema,
									sDMRequestStateElement.getHttpResponse());

					if (credentials != null) {
						authSchema.processChallenge(credentials, mRequest);
					}
				}
				// A 407 never retries from here, even when credentials were processed.
				return 64001;
			}
			// Write the information again based on logging level
			if (mLogger.getLogLevel() == 1) {
				long perfValue = System.currentTimeMillis() - perfStart;
				mLogger.p(LOGID_CONN,
						new StringBuilder().append(
								"SocketConnectionHandler.makeHttpRequest()"
										+ " was done in ").append(perfValue)
								.append("ms").toString());
			}
			return 64000;
		}

		mLogger.e(LOGID_CONN, "Request url is null!");
		return 64001;

	}
	
	/**
	 * Linear search. An empty array yields false.
	 */
	private boolean containsCode(int code, int[] codeArray){
		boolean result = false;
		for (int i = 0; i < codeArray.length; i++) {
			if (code == codeArray[i]) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Makes an individual HTTP request against the given "path". This puts it
	 * into a synchronized block so that only one request works on a single
	 * instance of all the objects involved.
	 * 
	 * @param path
	 *            where the request should go
	 * @return The state of this request.
	 */
	private synchronized IRequestStateElement performRequest(String path) {
		ResponseImpl sdmResponse = null;
		// Make sure that this SocketConnectionHandler hasn't been stopped
		if (!isStarted) {
			return new RequestStateElement();
		}
		long perfStart = 0;
		// Check the debug level
		if (mLogger.getLogLevel() == 1) {
			perfStart = System.currentTimeMillis();
		}
		// Resets the Headers
		mConnectionFactory.clearHeaders();
		// If the URL is only the path (e.g. /dashboard), then append the
		// server URL + path to it
		// This allows the URL's path part to be changed by redirections
		if (path.startsWith("/")) {
			String baseurl = this.mRequestManager.getConnectivityParameters()
					.getBaseUrl();
			if (mLogger.getLogLevel() <= 3) {
				mLogger.d("Connectivity",
						new StringBuilder().append("BaseURL:").append(baseurl)
								.toString());
			}
			if (baseurl == null) {
				return new RequestStateElement(5);
			}

			String netprotocol = "http://";
			// regionMatches returns false for base URLs shorter than five characters instead of
			// throwing.
			if (baseurl.regionMatches(true, 0, "https", 0, 5))
				netprotocol = "https://";
			String host = getHost(baseurl);
			path = new StringBuilder().append(netprotocol).append(host).append(
					path).toString();
		}
		// Sets the request method on the FactoryImpl object
		try {
			mConnectionFactory.setRequestMethod(mRequest.getRequestMethod());
		} catch (Exception e) {
			mLogger.e("Connectivity", "Error in setting request method!", e);
			return new RequestStateElement(1, e);
		}
		// Mark the request as an XMLHttpRequest
		mConnectionFactory.setConnectionHeader("X-Requested-With",
				"XMLHttpRequest");
		// Application id header from the preferences, with a default value
		String applicationId;
		try {
			applicationId = mPreferences
					.getStringPreference("SAP_APPLICATIONID_HEADER_VALUE");
		} catch (PreferencesException e) {
			mLogger
					.w(
							"Connectivity",
							"SAP_APPLICATIONID_HEADER_VALUE should always be a String value",
							e);
			applicationId = "APP.1.0.0.0";
		}
		if (applicationId == null || applicationId.equals("")) {
			applicationId = "APP.1.0.0.0";
		}
		mConnectionFactory
				.setConnectionHeader("X-SAP-applicationId", applicationId);
		mConnectionFactory.setConnectionHeader("X-SAP-deviceId", getIMEI());
		// Set the request headers if they exist
		Map<String, String> headers = mRequest.getHeaders();
		if (headers != null) {
			for (String key : headers.keySet()) {
				mConnectionFactory.setConnectionHeader(key, headers.get(key));
			}
		}
		// Execute the request and read the response into memory
		try {
			if (!isStarted) {
				return new RequestStateElement();
			}
			HttpResponse response = null;
			try {
				response = mConnectionFactory.makeRequest(path, mRequest
						.getData());
				// Routes are saved only after a call that completes, and only in offline mode for
				// non-core requests.
				if(!mRequest.isCoreServiceRequest()&&RequestManager.isOffline())
				{
					saveRoutes();
				}
			} catch (ConnectTimeoutException e) {

				// In offline mode, connection failures of non-core requests other than GETs
				// become error code 3 here. In every other case they reach the outer catch, which
				// also yields code 3 but logs them as errors.
				if (RequestManager.isOffline()&& !mRequest.isCoreServiceRequest()&& mRequest.getRequestMethod() != IRequest.REQUEST_METHOD_GET) {
					mLogger
							.d("Connectivity",
									" ignoring ConnectTimeoutException for this request");
					return new RequestStateElement(3, e);
				} else {
					throw e;
				}
			} catch (UnknownHostException e) {

				if (RequestManager.isOffline()&& !mRequest.isCoreServiceRequest()&& mRequest.getRequestMethod() != IRequest.REQUEST_METHOD_GET) {
					mLogger
							.d("Connectivity",
									" ignoring ConnectTimeoutException for this request");
					return new RequestStateElement(3, e);
				} else {
					throw e;
				}
			}

			catch (ConnectException e) {
				if (RequestManager.isOffline()&& !mRequest.isCoreServiceRequest()&& mRequest.getRequestMethod() != IRequest.REQUEST_METHOD_GET) {
					mLogger
							.d("Connectivity",
									" ignoring ConnectTimeoutException for this request");
					return new RequestStateElement(3, e);
				} else {
					throw e;
				}
			}
			String content_length;

			// Filling response data
			sdmResponse = new ResponseImpl(new BasicStatusLine(
					new ProtocolVersion("", 0, 1), response.getStatusLine()
							.getStatusCode(), response.getStatusLine()
							.getReasonPhrase()));
			
			String content_type = ""; 
			Header[] header = response.getAllHeaders();
			// Headers are walked from last to first, so when a name repeats, the first occurrence
			// is the one kept in content_type, m_schemaName and m_realm.
			for (int i = header.length - 1; i >= 0; i--) {
				String headerName = header[i].getName();
				String headerValue = header[i].getValue();
				if (headerName.equalsIgnoreCase("content-type"))
					content_type = headerValue;
				if (headerName.equalsIgnoreCase("content-encoding"))
					;
				else {
					if (headerName.equalsIgnoreCase("WWW-Authenticate")
							&& !headerValue.equalsIgnoreCase("Captcha")) {
						// This flag is set here and read by the 401 and 407 branches of
						// makeHttpRequest to decide whether to ask the authentication listener for
						// credentials.
						this.sendAuthenticaFailed = true;
						String[] tempheaderValueArr = headerValue.split(" ", 2);
						this.m_schemaName = tempheaderValueArr[0];

						// For "Digest realm=\"a\", nonce=\"b\"" the schema is "Digest" and the
						// loop leaves m_realm as "b".
						Pattern p = Pattern.compile("\"([^\"]*)\"");
						Matcher m = p.matcher(headerValue);
						while (m.find()) {
							// The realm is the last quoted value
							this.m_realm = m.group(1);
						}
					}
				}
			}
			content_length = String.valueOf(response.getEntity() != null ? response
					.getEntity().getContentLength() : 0);
			String entity_content_type = null;
			if (response.getEntity() != null) {
				if (response.getEntity().getContentType() != null)
					entity_content_type = response.getEntity().getContentType()
							.getValue();

			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			InputStream bodyStream = null;

			HttpEntity entity = response.getEntity();
			String bodyText = "";

			if (entity != null) {

				InputStream inputStream = entity.getContent();

				byte[] buffer = new byte[1024];
				int len = -1;
				// The whole body is buffered in memory. Two separate streams over the same bytes
				// let one be handed out through the entity while the other is decoded as UTF-8 for
				// batch parsing.
				while ((len = inputStream.read(buffer)) > -1)
					baos.write(buffer, 0, len);
				baos.flush();

				bodyStream = new ByteArrayInputStream(baos.toByteArray());

				InputStream textStream = new ByteArrayInputStream(baos
						.toByteArray());
				InputStreamReader inputStreamReader = new InputStreamReader(
						textStream, "UTF-8");
				bodyText = readData(inputStreamReader);

			}

			sdmResponse.setHeaders(response.getAllHeaders());
			final InputStream stream = bodyStream;

			// getContent returns the same stream on every call, so the body can be read only once.
			// This matches isRepeatable returning false.
			sdmResponse.setEntity(new HttpEntity() {
				public void writeTo(OutputStream outstream) throws IOException {
				}

				public boolean isStreaming() {
					return false;
				}

				public boolean isRepeatable() {
					return false;
				}

				public boolean isChunked() {
					return false;
				}

				@Override
				public Header getContentType() {
					return null;
				}

				@Override
				public long getContentLength() {
					// content_length was captured from the original entity before it was read. It
					// is negative when the server sent no length.
					return new Long(content_length);
				}

				public Header getContentEncoding() {
					return new BasicHeader("Content-Encoding", "UTF-8");
				}

				@Override
				public InputStream getContent() throws IOException,
						IllegalStateException {
					return stream;
				}

				public void consumeContent() throws IOException {
				}
			});

			if (response.getStatusLine().getStatusCode() == 202) {
				// The batch is flattened in order, with change set members inlined. counter then
				// pairs the n-th response part with the n-th request, so part order must match
				// request order.
				this.requestList = new ArrayList<IRequest>();
				this.counter = 0;
				// Precondition: any request that can receive a 202 must be a BatchRequest.
				// Otherwise the cast throws, and the outer catch turns it into error code 3.
				BatchRequest bRequest = (BatchRequest) mRequest;
				for (int i = 0; i < bRequest.batchRequestList.size(); i++) {
					if (bRequest.batchRequestList.get(i) instanceof IRequest)
						this.requestList.add((IRequest) bRequest.batchRequestList
								.get(i));
					else if (bRequest.batchRequestList.get(i) instanceof ArrayList<?>) {
						ArrayList<IRequest> changeSet = (ArrayList<IRequest>) bRequest.batchRequestList
								.get(i);
						for (int j = 0; j < changeSet.size(); j++) {
							this.requestList.add(changeSet.get(j));

						}
					}
				}
				if (content_type
						.startsWith("multipart/mixed; boundary=")) {
					// The prefix "multipart/mixed; boundary=" is 26 characters, so this keeps only
					// the boundary: "multipart/mixed; boundary=batch_1" gives "batch_1", then
					// "--batch_1". String.split treats the boundary as a regular expression.
					String id = content_type.substring(26);
					id = "--" + id;
					String[] parts = bodyText.split(id);
					this.parseResponseParts(sdmResponse, parts);
				}
			}
			if(BusTransXmlWriter.getInstance().isBusinessTransactionTracingStarted())
			{
				Response iResponse = new Response();
				Request iRequest = new Request();
				TraceController.getInstance().createStep(iRequest);
				Logger.e2eStep++;
				long requestSize = 0;
				long responseSize = 0;
				String responseContent = "";
				String reqMethod = "GET";
				switch (mRequest.getRequestMethod()) {
				case IRequest.REQUEST_METHOD_POST:
					reqMethod = "POST";
					break;
				case IRequest.REQUEST_METHOD_PUT:
					reqMethod = "PUT";
					break;
				case IRequest.REQUEST_METHOD_DELETE:
					reqMethod = "DELETE";
					break;
				default:
					reqMethod = "GET";
				}
				
				iRequest.setContent(reqMethod+" "+mRequest.getRequestUrl()+" HTTP/1.1");
				iRequest.setHeaders(mRequest.getHeaders());
				if(mRequest.getData() != null)
					requestSize = new String(mRequest.getData()).length();
				iRequest.setSentBytes(requestSize);
				
				int statusE2e = response.getStatusLine().getStatusCode();
				iResponse.setResponseCode(statusE2e);
				// Precondition while tracing is on: the response carries both BTXW headers. A
				// missing one makes getFirstHeader return null, and the outer catch reports the
				// whole request as error code 3.
				long startRequestTime = new Long(response.getFirstHeader("BTXW_firstByteSent").getValue());
				long stopRequestTime = new Long(response.getFirstHeader("BTXW_lastByteReceived").getValue());
				response.removeHeaders("BTXW_firstByteSent");
				response.removeHeaders("BTXW_lastByteReceived");
				Map<String,String> mHeaders = new HashMap<String,String>();
				HeaderIterator hIt = response.headerIterator();
				while(hIt.hasNext())
				{
					Header tHead = hIt.nextHeader();
					mHeaders.put(tHead.getName(), tHead.getValue());
				}
				iResponse.setHeaders(mHeaders);
				try
				{
					// Failures here are swallowed and leave responseContent empty, so tracing
					// never changes the request outcome.
					responseContent = EntityUtils.toString(response.getEntity());
					responseSize = responseContent.length();
				}
				catch(Exception e){}
				iResponse.setContent(responseContent);
				iResponse.setReceivedBytes(responseSize);
				try
				{
					TraceController.getInstance().addTransactionId(iRequest,mRequest.getTransId());
					TraceController.getInstance().addMessage(iRequest, iResponse,startRequestTime,stopRequestTime);
				}
				catch(Exception e){}

			}

			// Get Status code
			int status = response.getStatusLine().getStatusCode();
			// See if we are still running
			if (!isStarted) {
				mLogger.d("Connectivity", "SocketConnectionHandler not started.");
				return new RequestStateElement(1);
			}
			// A cancel that arrives while the call is in flight is reported as -1 after the
			// response. makeHttpRequest then skips onError for it.
			if (finishCurrentRequest) {
				mLogger.d("Connectivity",
						"SocketConnectionHandler had a terminated request.");
				return new RequestStateElement(-1);
			}
			// Statuses not matched below, such as 203 or 304, return this default element
			// unchanged.
			IRequestStateElement rse = new RequestStateElement();
			// Process data based on return status code
			if (status == 200 || status == 201 || status == 202 || status == 204) {
				((RequestManager) mRequestManager).sendOnSuccess(mRequest
						.getListener(), mRequest, sdmResponse);

				rse.setHttpStatusCode(status);
				rse.setErrorCode(-1);
				if (mLogger.getLogLevel() == 1) {
					try {
						mLogger.p(
								"Connectivity",
								"SocketConnectionHandler.performRequest()"
										+ " returns with request size:"
										+ response.getEntity()
												.getContentLength());
					} catch (NullPointerException e) {
					}
				}
			} else if (status == 0) {
				rse = new RequestStateElement(1, sdmResponse);
			} else if (status == 401) {
				rse = new RequestStateElement(4,sdmResponse,null);
			}
			else if(status == 307 ||status == 302 ||status == 301)
			{
				rse = new RequestStateElement(1, sdmResponse , null);
			}
			else if(status == 400)
			{
				rse = new RequestStateElement(5, sdmResponse , null);
			}
			else if (status > 401) {
				rse = new RequestStateElement(1, sdmResponse,
						null);
			}
			// Log the duration of the request
			if (mLogger.getLogLevel() == 1) {
				long perfValue = System.currentTimeMillis() - perfStart;
				mLogger
						.p(
								"Connectivity",
								new StringBuilder()
										.append(
												"SocketConnectionHandler.performRequest()"
														+ " was done in ")
										.append(perfValue).append("ms")
										.toString());
			}
			mLogger.d("Connectivity",
					new StringBuilder().append("performRequest returns with status ")
							.append(status).toString());
			return rse;
		} catch (Exception ex) {
			mLogger.e("Connectivity", "Error in making request!", ex);
			IRequestStateElement rse = null;
			// A cancelled request maps to error code 1. Anything else maps to code 3, with a
			// fallback message when the exception has none.
			if (finishCurrentRequest)
				rse = new RequestStateElement(1);
			else {
				Exception e = new Exception(ex.getMessage() == null ? "Unable to reach Backend URL" : ex.getMessage());
				rse = new RequestStateElement(3, sdmResponse, e);
			}
			return rse;
		}
	}

	private void saveRoutes() {
		
		mLogger.d("Connectivity"," saveRoutes");
		// The class lookup runs once. The result is kept in LibraryEnum so later calls skip the
		// probe.
		if(LibraryEnum == LIBRARY.LOAD)
		{
			try 
			{
				Class.forName("com.sap.mobile.lib.persistence.PersistenceManagerImpl");
				LibraryEnum = LIBRARY.PRESENT;
			}
			catch(ClassNotFoundException ce)
			{ 
				LibraryEnum = LIBRARY.MISSING;
			    mLogger.e("Connectivity","Exception in SocketConnectionHandler.Persistence library is missing. Please add persistence library when offline is enabled. "+ce);
			    return;
			}
		}
		else if (LibraryEnum == LIBRARY.MISSING){
			mLogger.e("Connectivity","Persistence library is missing. Please add persistence library when offline is enabled. ");
			return ;
		}
		try
		{
			// Persisting runs on its own thread so the request thread is not blocked. Failures are
			// only logged.
			new Thread(new Runnable() {

				@Override
				public void run() {
					
					try {

						DBWrapper dbManager = new DBWrapper(mLogger,mPreferences.getContext(),"ROUTE_MANAGER");
						dbManager.persistRouteManager();
						}catch(PreferencesException e)
						  {				
							mLogger.d("Connectivity"," Unable to save routes" + e);
						  }catch(Exception e)
						  {
							mLogger.e("Connectivity","Persistence exception in saveRoutes "+e);
						}
				}}).start();
		
			}
		catch(Exception e)
			{
				mLogger.e("Connectivity","Persistence exception in saveRoutes "+e);
			}
	}

	/**
	 * Stops this SocketConnectionHandler and closes its connection factory.
	 */
	@Override
	public void terminate() {
		mLogger.d("Connectivity", "SocketConnectionHandler is terminating.");
		// mStop ends the run loop. isStarted false makes an in-flight performRequest return at its
		// next check.
		mStop = true;
		isStarted = false;
		try {
			mConnectionFactory.close();
		} catch (Exception e) {
			mLogger.e("Connectivity", "Error closing ConnectionFactory!", e);
		}
	}

	/**
	 * Lets the thread end after being idle for about 180 seconds.
	 * 
	 * @param value
	 *            true or false
	 */
	public void setLetThreadTimeOut(boolean value) {
		// Read by the idle loop on each 200 ms tick, so a change takes effect on the next tick.
		mLetThreadTimeOut = value;
	}

	/**
	 * Called when {@link IRequest} state becomes canceled.
	 */
	public void finishCurrentRequest() {
		finishCurrentRequest = true;

	}

	/**
	 * Called to check the termination status of {@link IRequest}.
	 * 
	 * @return true if terminated else false
	 */
	public boolean wasCancelled() {
		return finishCurrentRequest;
	}

	private String readData(InputStreamReader inputStreamReader)
			throws IOException {
		BufferedReader reader = new BufferedReader(inputStreamReader);
		StringBuilder sb = new StringBuilder();
		{
			char[] buf = new char[4096];
			int len;
			while ((len = reader.read(buf)) >= 0) {
				sb.append(buf, 0, len);
			}
		}
		return sb.toString();
	}

	private void parseResponseParts(ResponseImpl sdmResponse,
			String[] parts) {
		for (int i = 0; i < parts.length; i++) {
			// The split yields an empty piece before the first boundary. It is skipped.
			if (!(parts[i].equalsIgnoreCase(""))) {
				int statusCode;
				String reasonPhrase ="";
				String responseBody;
				int status_line_index, header_index;
				String headString;
				String contentString;
				String part = parts[i].trim();
				// The closing delimiter "--boundary--" splits off a trailing "--", which ends the
				// walk.
				if (part.equals("--"))
					break;
				// First line of the part, e.g. "Content-Type: application/http"
				headString = part.substring(0, part.indexOf("\r\n"));
				// The content type distinguishes between change sets and
				// single operations
				if (headString.startsWith("Content-Type"))
				{
					contentString = headString.substring(headString
							.indexOf(": ") + 1).trim();
					if (contentString.equalsIgnoreCase("application/http")) // Single operation response
					{
						// Example: "Content-Type: application/http\r\n\r\nHTTP/1.1 201
						// Created\r\nLocation: x\r\n\r\n{...}" splits into part header, status
						// plus headers, and body.
						String[] sections = part.split("\r\n\r\n");
						// sections[0] is the part header
						// sections[1] is the status line followed by the headers
						// sections[2] is the response content
						String[] headerFragments = sections[1]
								.split("\r\n");
						// headerFragments[0] is the status line
						Header[] http_headers = new BasicHeader[headerFragments.length - 1];
						String[] statusLineFields = headerFragments[0].trim().split(
								" ");

						// "HTTP/1.1 201 Created" gives status 201 and reasonPhrase "Created ",
						// with a trailing space.
						statusCode = Integer.parseInt(statusLineFields[1]);
						for (status_line_index = 2; status_line_index < statusLineFields.length; status_line_index++) {
							reasonPhrase += statusLineFields[status_line_index]
									+ " ";
						}
						for (header_index = 1; header_index < headerFragments.length; header_index++) {
							// Each header line must contain ": ". Without it, ind_header[1]
							// throws. Only the text between the first and second separator is kept
							// as the value.
							String[] ind_header = headerFragments[header_index]
									.split(": ");
							http_headers[header_index - 1] = new BasicHeader(
									ind_header[0].trim(), ind_header[1].trim());
						}
						// The body is taken only when the split yields exactly three pieces. Any
						// other count leaves it empty.
						if (sections.length == 3) {
							responseBody = sections[2].trim();
						} else {
							responseBody = "";
						}
						HttpResponse httpResponseItem = new BasicHttpResponse(
								new BasicStatusLine(new ProtocolVersion(
										"HTTP", 1, 1), statusCode,
										reasonPhrase));
						httpResponseItem.setHeaders(http_headers);
						final String responseBody1 = responseBody;

						httpResponseItem.setEntity(new HttpEntity() {
							public void writeTo(OutputStream outstream)
									throws IOException {
							}

							public boolean isStreaming() {
								return false;
							}

							public boolean isRepeatable() {
								return false;
							}

							public boolean isChunked() {
								return false;
							}

							@Override
							public Header getContentType() {
								return null;
							}

							@Override
							public long getContentLength() {
								return responseBody1.length();
							}

							public Header getContentEncoding() {
								return null;
							}

							@Override
							public InputStream getContent()
									throws IOException, IllegalStateException {
								int len = responseBody1.getBytes("UTF-8").length;
								return new ByteArrayInputStream(
										responseBody1.getBytes("UTF-8"), 0,
										len);

							}

							public void consumeContent() throws IOException {
							}
						});

						// Each parsed part consumes the next request. More parts than requests
						// throws IndexOutOfBoundsException.
						sdmResponse.addBatchResponse(requestList
								.get(this.counter++), httpResponseItem);

					} else {
						int first = 0;
						// Example: "multipart/mixed; boundary=changeset_1; x" gives "changeset_1".
						// first stays 0 when neither ";" nor " " follows, and the whole remainder
						// is used.
						String changeSetBoundary = contentString
								.split("boundary=")[1];
						// The boundary may be followed by ";" or by a space,
						// e.g. "Content-Type: multipart/mixed; boundary=...; ..."
						if (changeSetBoundary.contains(";"))
						{
							first = changeSetBoundary.indexOf(";");
						} else if (changeSetBoundary.contains(" "))
						{
							first = changeSetBoundary.indexOf(" ");
						}
						int last = 0;
						if (first != 0) {
							changeSetBoundary = changeSetBoundary.substring(
									last, first);
						}
						// changeSetBoundary is the change set response boundary
						// e.g. Content-Type:
						// multipart/mixed;boundary=changeset_d4df0ef0-5c91-445d-9092-b3b7fb3fd314
						// = changeset_d4df0ef0-5c91-445d-9092-b3b7fb3fd314
						changeSetBoundary = "--" + changeSetBoundary;

						String[] changeSetParts = part
								.split(changeSetBoundary);

						// changeSetParts now contains a separate response string
						// for each operation, so this method is called again.
						// The first element is the change set header and is
						// skipped.
						String[] operationParts = new String[changeSetParts.length - 1];
						System.arraycopy(changeSetParts, 1, operationParts, 0,
								operationParts.length);
						parseResponseParts(sdmResponse, operationParts);
					}

				}
			}

		}

	}

}
