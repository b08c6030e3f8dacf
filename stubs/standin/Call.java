/*
 * Part of the stand-in server (see StandInServer): one request to the stand-in for the Gateway
 * OData V2 service, either received directly or taken from a $batch part.
 */
package standin;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.Headers;

/** Method, service root, resource path, query options, headers and body of a request. */
final class Call {

	/** The method, upper case; a POST with X-HTTP-Method carries that method instead. */
	final String method;
	/** Absolute URL of the service root, ending in "/". */
	final String base;
	/** The decoded resource path below the service root, without a leading "/" ("" is the root). */
	final String path;
	/** The decoded query options, in order. */
	final Map<String, String> query = new LinkedHashMap<String, String>();
	final Headers headers;
	final byte[] body;

	/**
	 * @param rawPath the path below the service root as sent (percent-encoded)
	 * @param rawQuery the query as sent, or null
	 */
	Call(String method, String base, String rawPath, String rawQuery, Headers headers, byte[] body) {
		String override = headers.getFirst("X-HTTP-Method");
		this.method = ("POST".equalsIgnoreCase(method) && override != null ? override : method).toUpperCase();
		this.base = base;
		this.headers = headers;
		this.body = body;
		try {
			path = URLDecoder.decode(rawPath.replace("+", "%2B"), "UTF-8");
			if (rawQuery != null) {
				for (String option : rawQuery.split("&")) {
					int eq = option.indexOf('=');
					if (!option.isEmpty()) {
						query.put(URLDecoder.decode(eq < 0 ? option : option.substring(0, eq), "UTF-8"),
								eq < 0 ? "" : URLDecoder.decode(option.substring(eq + 1), "UTF-8"));
					}
				}
			}
		} catch (IllegalArgumentException | UnsupportedEncodingException e) {
			throw new Reply.Fault(400, "INVALID_URL", "Malformed URL: " + e.getMessage());
		}
	}

	/** True when the reply should be JSON: $format=json, or an Accept header naming application/json. */
	boolean json() {
		String format = query.get("$format");
		if (format != null) {
			return format.equalsIgnoreCase("json");
		}
		if (headers.get("Accept") != null) {
			for (String accept : headers.get("Accept")) {
				if (accept.toLowerCase().contains("application/json")) {
					return true;
				}
			}
		}
		return false;
	}
}
