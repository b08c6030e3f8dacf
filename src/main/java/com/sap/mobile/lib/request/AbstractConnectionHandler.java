/*
 * Gives connection handler threads the shared steps around one HTTP call. processRequestsFromQueue
 * takes a request from the request manager into mRequest and runs makeHttpRequest on it. For a
 * queued request that has a blob id, it then updates or deletes the request's stored copy in the
 * offline queue. mStop, mRequest and the queue flag are the state this base shares with its
 * subclasses. Helpers add the backend language to a URL, encode its spaces, cut it to host and
 * port, and read the device id.
 */
package com.sap.mobile.lib.request;

import android.provider.Settings;

import com.sap.mobile.lib.configuration.IPreferences;
import com.sap.mobile.lib.supportability.ILogger;

import java.net.URL;

/**
 * The base of the connection handler threads: it takes the next request of its queue from the
 * request manager and executes it with {@link #makeHttpRequest()}.
 */
public abstract class AbstractConnectionHandler extends Thread implements IConnectionHandler {

	protected enum LIBRARY {
		LOAD, MISSING, PRESENT
	}

	/**
	 * Probe state of the optional persistence library, shared by all handlers.
	 */
	protected static LIBRARY LibraryEnum = LIBRARY.LOAD;

	protected IRequest mRequest;
	protected ILogger mLogger;
	protected IRequestManager mRequestManager;
	protected IPreferences mPreferences;
	/**
	 * Volatile, so a stop set from another thread is seen by the handler thread without locking.
	 */
	protected volatile boolean mStop = false;
	/**
	 * Picks which queue getRequest reads and whether a finished request updates the offline store.
	 */
	protected boolean isModifyingRequestQueue = false;
	protected boolean cleanupRequestsOnError = false;

	/**
	 * The status codes after which a request is sent once more.
	 */
	protected int[] codeArray = {};

	public AbstractConnectionHandler(IRequestManager requestManager, ILogger logger, IPreferences preferences) {
		this.mRequestManager = requestManager;
		this.mLogger = logger;
		this.mPreferences = preferences;
	}

	/**
	 * Takes the next request of this handler's queue, if there is one, and executes it.
	 */
	protected void processRequestsFromQueue() {
		// The flag selects the modifying or the other queue; anything other than an IRequest, null
		// included, means there is nothing to do.
		Object request = mRequestManager.getRequest(isModifyingRequestQueue);
		if (request instanceof IRequest) {
			mRequest = (IRequest) request;
			// makeHttpRequest takes no argument and so works on mRequest, which is why mRequest
			// must be set before the call.
			int result = makeHttpRequest();
			// Only requests from the modifying queue that carry a blob id have a stored copy to
			// update.
			if (isModifyingRequestQueue && mRequest.getBlobId() != null) {
				updateOfflineQueue(result == -999);
			}
		}
	}

	/**
	 * A request of the offline queue stays stored, to be sent by the {@link PendingRequestProcessor},
	 * when the network failed (-999); once the server has answered it is deleted. On a network error
	 * the requests still waiting in the modifying queue are taken out of it and wait in the store
	 * too, as this handler stops. Each request is stored on another thread, which notifies it when
	 * the row is written.
	 */
	private void updateOfflineQueue(boolean networkError) {
		IRequest request = mRequest;
		// The current request is always handled once. Only on a network error does the loop go on
		// taking requests from the modifying queue until it returns null.
		do {
			updateOfflineQueue(request, networkError);
		} while (networkError && (request = (IRequest) mRequestManager.getRequest(true)) != null);
	}

	private void updateOfflineQueue(IRequest request, boolean networkError) {
		String blobId = request.getBlobId();
		String table = RequestManager.getTableName(request.getRequestUrl());
		// An empty table name means the URL maps to no request table, so there is no stored copy
		// to touch.
		if ("".equals(table)) {
			return;
		}
		try {
			DBWrapper queue = new DBWrapper(mLogger, mPreferences.getContext(), table);
			// wait needs the request's monitor. Checking isRequestInserted under the same lock
			// keeps a notify that comes between the check and the wait from being lost, when the
			// storing thread notifies under this lock.
			synchronized (request) {
				if (!queue.isRequestInserted(blobId)) {
					// Waits at most 10000 ms. After a timeout the update or delete below still
					// runs, even though the row may not be written yet.
					request.wait(10000);
				}
			}
			if (networkError) {
				queue.updateRequestStatus(blobId);
			} else {
				queue.deleteRequest(blobId);
			}
		} catch (Exception e) {
			// Failures are only logged, so one request that fails does not stop the handler or the
			// draining loop.
			mLogger.e("Connectivity", "Offline queue not updated for " + blobId, e);
		}
	}

	/**
	 * Adds the language of the connection parameters to the URL as sap-language, unless the URL
	 * has one or the language is empty.
	 */
	protected String addBackendLanguageToUrl(String url) {
		IConnectivityParameters parameters = mRequestManager.getConnectivityParameters();
		if (!(parameters instanceof ConnectivityParameters)) {
			return url;
		}
		String language = ((ConnectivityParameters) parameters).getLanguage();
		// No language, or an sap-language already in the URL, leaves the URL unchanged.
		if (language == null || language.length() == 0 || url.contains("sap-language=")) {
			return url;
		}
		// With language EN, "/S?a=1" becomes "/S?a=1&sap-language=EN" and "/S" becomes
		// "/S?sap-language=EN".
		return url + (url.contains("?") ? "&" : "?") + "sap-language=" + language;
	}

	/**
	 * Makes the URL sendable: surrounding blanks are dropped and inner spaces encoded.
	 */
	protected String processUrl(String url) {
		// " /S/Items(a b) " becomes "/S/Items(a%20b)"; no other character is encoded.
		return url.trim().replace(" ", "%20");
	}

	/**
	 * @return host[:port] of the URL
	 */
	protected String getHost(String url) {
		try {
			URL parsed = new URL(url);
			return parsed.getPort() == -1 ? parsed.getHost() : parsed.getHost() + ":" + parsed.getPort();
		} catch (Exception e) {
			return url;
		}
	}

	/**
	 * @return the id of this device, or "" when it cannot be read
	 */
	protected String getIMEI() {
		try {
			// Reads Settings.Secure.ANDROID_ID; a null value or any exception gives "".
			String id = Settings.Secure.getString(mPreferences.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			return id == null ? "" : id;
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	public boolean isStopped() {
		// A handler counts as stopped once it is asked to stop or once its thread has ended.
		return mStop || getState() == State.TERMINATED;
	}

	@Override
	public boolean isModifyingRequestQueue() {
		return isModifyingRequestQueue;
	}

	@Override
	public void setCleanupRequestsOnError(boolean cleanupRequestsOnError) {
		this.cleanupRequestsOnError = cleanupRequestsOnError;
	}
}
