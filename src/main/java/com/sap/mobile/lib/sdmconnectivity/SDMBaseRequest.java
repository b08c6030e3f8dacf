/*
 * Adapts the SDM listener to the request stack's listener. A request built on the base request
 * then reports to callbacks typed with the SDM interfaces, while sending stays in the base
 * request.
 */
package com.sap.mobile.lib.sdmconnectivity;

import com.sap.mobile.lib.request.BaseRequest;
import com.sap.mobile.lib.request.INetListener;
import com.sap.mobile.lib.request.IRequest;
import com.sap.mobile.lib.request.IRequestStateElement;
import com.sap.mobile.lib.request.IResponse;

/**
 * The older name of {@link BaseRequest}. A listener set as {@link ISDMNetListener} receives the
 * outcome through its SDM callbacks.
 */
public class SDMBaseRequest extends BaseRequest implements ISDMRequest {

	private static final long serialVersionUID = 1L;

	@Override
	public void setListener(final ISDMNetListener listener) {
		// Null clears the listener instead of wrapping it. The casts need the request, response
		// and state element passed to the callbacks to implement the SDM interfaces; otherwise a
		// ClassCastException is thrown inside the callback.
		setListener(listener == null ? null : new INetListener() {
			@Override
			public void onSuccess(IRequest request, IResponse response) {
				listener.onSuccess((ISDMRequest) request, (ISDMResponse) response);
			}

			@Override
			public void onError(IRequest request, IResponse response, IRequestStateElement requestStateElement) {
				listener.onError((ISDMRequest) request, (ISDMResponse) response, (ISDMRequestStateElement) requestStateElement);
			}
		});
	}
}
