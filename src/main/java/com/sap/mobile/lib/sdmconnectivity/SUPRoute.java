/*
 * Forwards header changes to the wrapped route and exposes its cookie jar. Cookies and headers set
 * through this view therefore reach the same route.
 */
package com.sap.mobile.lib.sdmconnectivity;

/**
 * The older name of {@link com.sap.mobile.lib.request.SUPRoute}: a view of the same route, so
 * what is set here is sent by the one request stack.
 */
public class SUPRoute {

	public final com.sap.mobile.lib.request.SUPRoute.CookieJar cookieJar;

	private final com.sap.mobile.lib.request.SUPRoute route;

	/**
	 * Package-private, so only code in this package, such as RouteManager, creates a view.
	 */
	SUPRoute(com.sap.mobile.lib.request.SUPRoute route) {
		this.route = route;
		this.cookieJar = route.cookieJar;
	}

	public void setheaders(String name, String value) {
		route.setheaders(name, value);
	}

	public void removeHeader(String name) {
		route.removeHeader(name);
	}
}
