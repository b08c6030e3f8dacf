/*
 * Per-server state that can be serialized. The header map is public, so code that iterates it
 * locks the route as ConnectionFactory does, matching the synchronized setters. CookieJar guards
 * its list with its own lock and hands out copies.
 */
package com.sap.mobile.lib.request;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.cookie.Cookie;

/**
 * What every request to one server carries: the headers in {@link #supRoute} and the cookies in
 * {@link #cookieJar}, which keeps the cookies the server sets.
 */
public class SUPRoute implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The headers of the route by name.
	 */
	public HashMap<String, Object> supRoute = new HashMap<String, Object>();

	public CookieJar cookieJar = new CookieJar();

	public synchronized void setheaders(String name, String value) {
		supRoute.put(name, value);
	}

	public synchronized void removeHeader(String name) {
		supRoute.remove(name);
	}

	/**
	 * The cookies of a route. A cookie replaces the one of the same name and path.
	 */
	public static class CookieJar implements Serializable {

		private static final long serialVersionUID = 1L;

		private final ArrayList<Cookie> cookies = new ArrayList<Cookie>();

		public synchronized void addCookie(Cookie cookie) {
			// Walks backwards so that removing by index skips no element. Paths are compared
			// through String.valueOf, so two null paths count as equal.
			for (int i = cookies.size() - 1; i >= 0; i--) {
				Cookie kept = cookies.get(i);
				if (kept.getName().equals(cookie.getName())
						&& String.valueOf(kept.getPath()).equals(String.valueOf(cookie.getPath()))) {
					cookies.remove(i);
				}
			}
			// The old cookie is removed even when the new one is already expired, which is how a
			// server deletes a cookie.
			if (!cookie.isExpired(new Date())) {
				cookies.add(cookie);
			}
		}

		public synchronized List<Cookie> getCookies() {
			return new ArrayList<Cookie>(cookies);
		}

		public synchronized void clear() {
			cookies.clear();
		}
	}
}
