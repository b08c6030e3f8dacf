/*
 * Network listener that records the outcome of a request: the status starts as NOTFINISHED and
 * becomes ERROR or FINISHED when the matching callback runs.
 */
package com.sap.gwpa.proxy.connectivity;

import com.sap.mobile.lib.request.INetListener;
import com.sap.mobile.lib.request.IRequest;
import com.sap.mobile.lib.request.IRequestStateElement;
import com.sap.mobile.lib.request.IResponse;

public class CsrfDataResponseHandler implements INetListener {

	public enum ResponseStatus {
		FINISHED,
		ERROR,
		NOTFINISHED
	}
	
	private ResponseStatus responseStatus;
	/**
	 * Created empty in the constructor; neither callback writes into it, so getCsrfData returns
	 * that same object.
	 */
	private CsrfData csrfData;
	
	public CsrfDataResponseHandler () {
		responseStatus = ResponseStatus.NOTFINISHED;
		csrfData = new CsrfData();
	}
	
	
	@Override
	public void onError(IRequest request, IResponse response, IRequestStateElement stateElement) {
		responseStatus = ResponseStatus.ERROR;
	}

	@Override
	public void onSuccess(IRequest request, IResponse response) {
		responseStatus = ResponseStatus.FINISHED;

	}


	public ResponseStatus getResponseStatus() {
		return responseStatus;
	}


	public CsrfData getCsrfData() {
		return csrfData;
	}
	
}
