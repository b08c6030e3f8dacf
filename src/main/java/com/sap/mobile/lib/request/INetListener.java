/*
 * The callbacks through which a finished request's reply, or its failure state, reaches the
 * caller.
 */
package com.sap.mobile.lib.request;

/**
 * Receives the outcome of a request: onSuccess for a 2xx reply, onError with the state of the
 * failure otherwise.
 */
public interface INetListener {

	public void onSuccess(IRequest request, IResponse response);

	public void onError(IRequest request, IResponse response, IRequestStateElement requestStateElement);
}
