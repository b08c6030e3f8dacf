/*
 * Holds the outcome of one request as returned by the blocking GET: the request, its response, the
 * error state element and a failure flag.
 */
package com.sap.gwpa.proxy.connectivity;

import com.sap.mobile.lib.request.IRequest;
import com.sap.mobile.lib.request.IRequestStateElement;
import com.sap.mobile.lib.request.IResponse;

public class SDMResponseWrapper {

    private IRequest sdmRequest;
    private IResponse sdmResponse;
    private IRequestStateElement sdmRequestStateElement;
    private boolean requestFailed;

    /**
     * Created only by the helper's callbacks; the state element is null and the flag false on
     * success.
     */
    SDMResponseWrapper(IRequest request, IResponse response, IRequestStateElement requestStateElement,
            boolean requestFailed) {
        this.sdmRequest = request;
        this.sdmResponse = response;
        this.sdmRequestStateElement = requestStateElement;
        this.requestFailed = requestFailed;
    }

    public IRequest getSdmRequest() {
        return sdmRequest;
    }

    public IResponse getSdmResponse() {
        return sdmResponse;
    }

    public IRequestStateElement getSdmRequestStateElement() {
        return sdmRequestStateElement;
    }

    public boolean getRequestFailed() {
        return requestFailed;
    }
}
