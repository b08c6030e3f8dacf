/*
 * Holds requests that are added, read back and cleared as one unit.
 */
package com.sap.mobile.lib.request;

/**
 * A bundle of requests that are queued together.
 */
public interface IBundleRequest {

	public IRequest[] getRequests();

	public void clearRequests();

	public void addRequest(IRequest request);
}
