package com.sap.mobile.lib.sdmconnectivity;

import com.sap.mobile.lib.request.IResponse;

/**
 * The older name of {@link IResponse}; {@link com.sap.mobile.lib.request.ResponseImpl} implements it.
 */
public interface ISDMResponse extends IResponse {
}
