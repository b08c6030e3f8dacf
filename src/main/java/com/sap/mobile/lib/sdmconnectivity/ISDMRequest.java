/*
 * Lets a request take the SDM listener, whose callbacks receive the SDM-typed request and
 * response.
 */
package com.sap.mobile.lib.sdmconnectivity;

import com.sap.mobile.lib.request.IRequest;

/**
 * The older name of {@link IRequest}, whose listener gets the SDM callbacks.
 */
public interface ISDMRequest extends IRequest {

	public void setListener(ISDMNetListener listener);
}
