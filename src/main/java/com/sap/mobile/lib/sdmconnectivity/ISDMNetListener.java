/*
 * Adds overloads typed with the SDM request, response and state, so an implementer gets both these
 * callbacks and the generic ones inherited from INetListener.
 */
package com.sap.mobile.lib.sdmconnectivity;

import com.sap.mobile.lib.request.INetListener;

/**
 * The older name of {@link INetListener}, with callbacks typed for the SDM requests. An
 * {@link SDMBaseRequest} reports to these callbacks.
 */
public interface ISDMNetListener extends INetListener {

	public void onSuccess(ISDMRequest request, ISDMResponse response);

	public void onError(ISDMRequest request, ISDMResponse response, ISDMRequestStateElement requestStateElement);
}
