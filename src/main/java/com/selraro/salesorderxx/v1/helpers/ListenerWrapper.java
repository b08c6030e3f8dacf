/*
 * Pairs one request listener with the request IDs it was registered for, copying the varargs IDs
 * into a new list in argument order.
 */
package com.selraro.salesorderxx.v1.helpers;

import java.util.ArrayList;
import java.util.List;

public class ListenerWrapper {
	
	private ISALESORDERXXRequestHandlerListener listener;
	private List<SALESORDERXXRequestID> requestIDs;

	public ListenerWrapper(ISALESORDERXXRequestHandlerListener listener, SALESORDERXXRequestID... requestIDs) {
		super();
		this.listener = listener;
		this.requestIDs = new ArrayList<SALESORDERXXRequestID>();
		for (SALESORDERXXRequestID requestID : requestIDs)
			this.requestIDs.add(requestID);
	}

	public ISALESORDERXXRequestHandlerListener getListener() {
		return listener;
	}

	/**
	 * Returns the internal list itself, so changes made by callers affect this wrapper.
	 */
	public List<SALESORDERXXRequestID> getRequestIDs() {
		return requestIDs;
	}
}
