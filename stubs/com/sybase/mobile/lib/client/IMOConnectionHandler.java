/*
 * Stand-in for the connection handler of the Sybase SUP client library
 * (com.sybase.mobile.lib.client), which no registry serves: it carries the requests of a request
 * manager over HTTP through the library's ConnectionFactory, as the socket handler does, adding
 * the cookies the request manager keeps for it, and reports each reply to the request's listener.
 */
package com.sybase.mobile.lib.client;

import com.sap.mobile.lib.configuration.IPreferences;
import com.sap.mobile.lib.request.AbstractConnectionHandler;
import com.sap.mobile.lib.request.BaseRequest;
import com.sap.mobile.lib.request.ConnectionFactory;
import com.sap.mobile.lib.request.INetListener;
import com.sap.mobile.lib.request.IRequestManager;
import com.sap.mobile.lib.request.RequestStateElement;
import com.sap.mobile.lib.request.ResponseImpl;
import com.sap.mobile.lib.supportability.ILogger;

import java.util.Map;

import org.apache.http.HttpResponse;

public class IMOConnectionHandler extends AbstractConnectionHandler {

	private final ConnectionFactory connectionFactory;

	public IMOConnectionHandler(IRequestManager requestManager, ILogger logger, IPreferences preferences,
			Boolean isModifyingRequestQueue) {
		super(requestManager, logger, preferences);
		this.isModifyingRequestQueue = isModifyingRequestQueue;
		this.connectionFactory = new ConnectionFactory(logger, requestManager, preferences);
		setName("IMOConnectionHandler");
	}

	@Override
	public void run() {
		while (!mStop) {
			if (mRequestManager.hasRequests(isModifyingRequestQueue)) {
				processRequestsFromQueue();
			} else {
				try {
					sleep(200);
				} catch (InterruptedException e) {
					mLogger.d("Connectivity", "IMOConnectionHandler interrupted");
				}
			}
		}
	}

	@Override
	public int makeHttpRequest() {
		INetListener listener = mRequest.getListener() != null ? mRequest.getListener() : mRequestManager.getListener();
		if (listener == null || mRequest.getRequestUrl() == null) {
			return 64001;
		}
		try {
			connectionFactory.clearHeaders();
			connectionFactory.setRequestMethod(mRequest.getRequestMethod());
			for (Map.Entry<String, String> header : mRequest.getHeaders().entrySet()) {
				connectionFactory.setConnectionHeader(header.getKey(), header.getValue());
			}
			StringBuilder cookies = new StringBuilder();
			for (String setCookie : BaseRequest.setCookie) {
				cookies.append(cookies.length() == 0 ? "" : "; ").append(setCookie.split(";")[0].trim());
			}
			if (cookies.length() > 0) {
				connectionFactory.setConnectionHeader("Cookie", cookies.toString());
			}
			HttpResponse response = connectionFactory.makeRequest(processUrl(addBackendLanguageToUrl(mRequest.getRequestUrl())),
					mRequest.getData());
			ResponseImpl result = new ResponseImpl(response.getStatusLine());
			result.setHeaders(response.getAllHeaders());
			result.setEntity(response.getEntity());
			int status = response.getStatusLine().getStatusCode();
			if (status >= 200 && status < 300) {
				mRequestManager.sendOnSuccess(listener, mRequest, result);
				return 64000;
			}
			listener.onError(mRequest, result, new RequestStateElement(status == 401 ? 4 : status == 400 ? 5 : 1, result));
		} catch (Exception e) {
			listener.onError(mRequest, null, new RequestStateElement(3, e));
		}
		return 64001;
	}

	@Override
	public void terminate() {
		mStop = true;
		connectionFactory.close();
	}
}
