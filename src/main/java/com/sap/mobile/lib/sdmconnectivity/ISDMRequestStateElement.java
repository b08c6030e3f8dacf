package com.sap.mobile.lib.sdmconnectivity;

import com.sap.mobile.lib.request.IRequestStateElement;

/**
 * The older name of {@link IRequestStateElement};
 * {@link com.sap.mobile.lib.request.RequestStateElement} implements it.
 */
public interface ISDMRequestStateElement extends IRequestStateElement {
}
