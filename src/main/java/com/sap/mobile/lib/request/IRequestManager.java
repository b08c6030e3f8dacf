/*
 * Callers enqueue single or bundled requests with makeRequest, and prepareSocketHandler starts a
 * handler. A boolean selects the modifying queue or the reading queue in prepareSocketHandler,
 * getRequest, getAllRequests, hasRequests and getQueueSize. To replay a stored queue,
 * PendingRequestProcessor calls setModifyingRequestQueue first and then prepareSocketHandler with
 * the modifying flag set.
 */
package com.sap.mobile.lib.request;

import android.content.Context;

import com.sap.mobile.lib.configuration.IPreferences;
import com.sap.mobile.lib.supportability.ILogger;

import java.util.Vector;

/**
 * Queues requests and hands them to its connection handlers.
 */
public interface IRequestManager {

	public void setModifyingRequestQueue(Vector<IRequest> modifyingRequestQueue);

	public IConnectivityParameters getConnectivityParameters();

	/**
	 * Returns Object rather than IRequest, so callers must check the type of what they get.
	 */
	public Object getRequest(boolean bIsModifyingRequest);

	public Vector<IRequest> getAllRequests(boolean bIsModifyingRequest);

	public boolean hasRequests(boolean bIsModifyingRequest);

	public void makeRequest(IRequest request);

	public void makeRequest(IBundleRequest bundleRequest);

	public void prepareSocketHandler(boolean cleanupOnError, boolean forceTimeout, boolean isUsingModifyingRequest)
			throws RequestManager.InvalidHandlerClassException;

	public void terminate();

	public IPreferences getPreferences();

	public int getQueueSize(boolean isUsingModifyingRequestQueue);

	public void sendOnSuccess(INetListener listener, IRequest request, IResponse response);

	public void setMainHandlerClassName(String mainHandlerClassName);

	public void clearPendingRequests(ILogger logger, Context context);

	public INetListener getListener();

	public void enablePerformanceLogging();

	public boolean isPerformanceLoggingEnabled();
}
