/*
 * Part of the stand-in server (see StandInServer): an HTTP reply of the stand-in for the Gateway
 * OData V2 service, built before it is written to the connection or into a $batch part.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** Status, headers (in order, names as written) and body of a reply. */
final class Reply {

	/** A request that cannot be served: becomes an OData error reply with this status. */
	static final class Fault extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;
		final String code;

		Fault(int status, String code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	final int status;
	final Map<String, String> headers = new LinkedHashMap<String, String>();
	byte[] body = new byte[0];

	Reply(int status) {
		this.status = status;
	}

	Reply(int status, String contentType, String body) {
		this.status = status;
		headers.put("Content-Type", contentType);
		this.body = body.getBytes(StandardCharsets.UTF_8);
	}

	Reply header(String name, String value) {
		headers.put(name, value);
		return this;
	}

	/** The reason phrase of a status code, for $batch parts. */
	static String reason(int status) {
		switch (status) {
		case 200: return "OK";
		case 201: return "Created";
		case 202: return "Accepted";
		case 204: return "No Content";
		case 400: return "Bad Request";
		case 401: return "Unauthorized";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 405: return "Method Not Allowed";
		case 415: return "Unsupported Media Type";
		// Any status not listed here, such as 409 or 412, is given the phrase "Internal Server
		// Error", whereas HTTP names those "Conflict" and "Precondition Failed".
		default: return "Internal Server Error";
		}
	}
}
