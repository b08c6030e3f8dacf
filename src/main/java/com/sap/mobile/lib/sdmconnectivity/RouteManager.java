/*
 * Each call wraps the request stack's route for the URL in a new SDM view.
 */
package com.sap.mobile.lib.sdmconnectivity;

/**
 * The older name of {@link com.sap.mobile.lib.request.RouteManager}: it gives views of the same
 * routes.
 */
public class RouteManager {

	public static SUPRoute getRoute(String url) {
		return new SUPRoute(com.sap.mobile.lib.request.RouteManager.getRoute(url));
	}
}
