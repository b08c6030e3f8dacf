/*
 * A worker that drains either the modifying queue or the reading queue of its request manager.
 * terminate stops it, and setCleanupRequestsOnError sets whether queued requests are dropped after
 * an error.
 */
package com.sap.mobile.lib.request;

/**
 * Takes requests from the queues of an {@link IRequestManager} and executes them. An
 * implementation extends Thread and has a public constructor (IRequestManager, ILogger,
 * IPreferences, Boolean isModifyingRequestQueue).
 */
public interface IConnectionHandler {

	public boolean isStopped();

	public boolean isModifyingRequestQueue();

	public void setCleanupRequestsOnError(boolean cleanupRequestsOnError);

	public void terminate();

	/**
	 * Executes the current request.
	 * @return 64000 on success, another code otherwise
	 */
	public int makeHttpRequest();
}
