/*
 * A static registry of routes keyed by normalised server address. Both accessors lock the class,
 * so concurrent lookups for the same server get the same SUPRoute.
 */
package com.sap.mobile.lib.request;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * Keeps one {@link SUPRoute} for each server (scheme, host and port of a URL), shared by all
 * request managers of the process.
 */
public class RouteManager {

	private static final HashMap<String, SUPRoute> routes = new HashMap<String, SUPRoute>();

	/**
	 * @return the route of the server of the URL, created when there is none yet
	 */
	public static synchronized SUPRoute getRoute(String url) {
		String key = getKey(url);
		SUPRoute route = routes.get(key);
		if (route == null) {
			route = new SUPRoute();
			routes.put(key, route);
		}
		return route;
	}

	public static synchronized HashMap<String, SUPRoute> getAllRoutes() {
		// A copy of the map; the routes in it are the shared instances.
		return new HashMap<String, SUPRoute>(routes);
	}

	private static String getKey(String url) {
		try {
			URL parsed = new URL(url);
			int port = parsed.getPort() == -1 ? parsed.getDefaultPort() : parsed.getPort();
			return parsed.getProtocol().toLowerCase() + "://" + parsed.getHost().toLowerCase() + ":" + port;
		} catch (MalformedURLException e) {
			return String.valueOf(url);
		}
	}
}
