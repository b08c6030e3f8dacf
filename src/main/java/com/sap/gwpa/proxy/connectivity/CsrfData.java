package com.sap.gwpa.proxy.connectivity;

/**
 * Marks that the CSRF data of a service was fetched. The token itself is kept by the request
 * stack ({@link com.sap.mobile.lib.request.BaseRequest#xsrfToken}), which sends it with the
 * modifying requests.
 */
public class CsrfData {
}
