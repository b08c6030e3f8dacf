/*
 * Part of the stand-in server (see StandInServer): stands in for the $batch processing of the
 * Gateway OData V2 service: multipart/mixed requests with retrieve parts and change sets.
 */
package standin;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.Headers;

/**
 * Reads a $batch body, runs its parts through the service in order and writes one reply part per
 * request part (a change set answered by a change set, or by one error part when any of its
 * changes fails; its changes are then undone). Replies use CRLF throughout.
 */
final class Batch {

	private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?");
	private static final String CRLF = "\r\n";

	private Batch() {
	}

	static Reply handle(ODataService service, Call batch) {
		String boundary = boundary(batch.headers.getFirst("Content-Type"));
		if (boundary == null) {
			throw new Reply.Fault(400, "INVALID_BATCH", "A $batch request needs Content-Type multipart/mixed with a boundary");
		}
		String root = URI.create(batch.base).getRawPath();
		String replyBoundary = "batch_" + UUID.randomUUID();
		StringBuilder out = new StringBuilder();
		for (String part : parts(new String(batch.body, StandardCharsets.UTF_8), boundary)) {
			String[] headAndContent = split(part);
			String changeSet = boundary(header(headAndContent[0], "Content-Type"));
			if (changeSet == null) {
				Reply reply;
				try {
					Call call = call(batch, root, headAndContent);
					reply = call.method.equals("GET") ? service.handle(call) : Writer.error(400, "INVALID_BATCH",
							"Only GET is allowed outside a change set, not " + call.method, call.json());
				} catch (Reply.Fault f) {
					reply = Writer.error(f.status, f.code, f.getMessage(), false);
				}
				write(out, replyBoundary, reply);
				continue;
			}
			List<Reply> replies = new ArrayList<Reply>();
			Reply failed = null;
			synchronized (service.store) {
				Object before = service.store.snapshot();
				for (String operation : parts(headAndContent[1], changeSet)) {
					Reply reply;
					try {
						Call call = call(batch, root, split(operation));
						reply = !call.method.equals("GET") ? service.handle(call) : Writer.error(400, "INVALID_BATCH",
								"GET is not allowed in a change set", call.json());
					} catch (Reply.Fault f) {
						reply = Writer.error(f.status, f.code, f.getMessage(), false);
					}
					if (reply.status >= 400) {
						failed = reply;
						service.store.restore(before);
						break;
					}
					replies.add(reply);
				}
			}
			if (failed != null) {
				write(out, replyBoundary, failed);
				continue;
			}
			String replyChangeSet = "changeset_" + UUID.randomUUID();
			out.append("--").append(replyBoundary).append(CRLF).append("Content-Type: multipart/mixed; boundary=")
					.append(replyChangeSet).append(CRLF).append(CRLF);
			for (Reply reply : replies) {
				write(out, replyChangeSet, reply);
			}
			out.append("--").append(replyChangeSet).append("--").append(CRLF);
		}
		out.append("--").append(replyBoundary).append("--").append(CRLF);
		return new Reply(202, "multipart/mixed; boundary=" + replyBoundary, out.toString());
	}

	/** The boundary of a multipart/mixed content type, or null when it is none. */
	private static String boundary(String contentType) {
		if (contentType == null || !contentType.trim().toLowerCase().startsWith("multipart/mixed")) {
			return null;
		}
		Matcher m = BOUNDARY.matcher(contentType);
		return m.find() ? m.group(1).trim() : null;
	}

	/** The parts between the boundary lines, with CRLF line ends; LF alone is read as well. */
	private static List<String> parts(String body, String boundary) {
		List<String> parts = new ArrayList<String>();
		StringBuilder part = null;
		for (String line : body.split("\r?\n", -1)) {
			String trimmed = line.trim();
			if (trimmed.equals("--" + boundary) || trimmed.equals("--" + boundary + "--")) {
				if (part != null) {
					// the line end before a boundary line belongs to the boundary
					parts.add(part.length() >= 2 ? part.substring(0, part.length() - 2) : "");
				}
				if (trimmed.equals("--" + boundary + "--")) {
					return parts;
				}
				part = new StringBuilder();
			} else if (part != null) {
				part.append(line).append(CRLF);
			}
		}
		if (part != null) {
			throw new Reply.Fault(400, "INVALID_BATCH", "The multipart body does not end with --" + boundary + "--");
		}
		return parts;
	}

	/** Splits at the first blank line into head and content. */
	private static String[] split(String part) {
		int blank = part.indexOf(CRLF + CRLF);
		if (part.startsWith(CRLF)) {
			return new String[] { "", part.substring(2) };
		}
		return blank < 0 ? new String[] { part, "" } : new String[] { part.substring(0, blank), part.substring(blank + 4) };
	}

	/** The value of a header in a block of "Name: value" lines, or null. */
	private static String header(String head, String name) {
		for (String line : head.split(CRLF)) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
				return line.substring(colon + 1).trim();
			}
		}
		return null;
	}

	/** The request an application/http part holds: request line, headers, blank line, body. */
	private static Call call(Call batch, String root, String[] part) {
		String[] request = split(part[1]);
		String[] lines = request[0].split(CRLF);
		String[] requestLine = lines[0].trim().split(" ");
		if (requestLine.length < 2) {
			throw new Reply.Fault(400, "INVALID_BATCH", "Invalid request line in a $batch part: " + lines[0]);
		}
		String url = requestLine[1];
		int query = url.indexOf('?');
		String rawQuery = query < 0 ? null : url.substring(query + 1);
		String path = query < 0 ? url : url.substring(0, query);
		if (path.matches("(?i)https?://.*")) {
			int slash = path.indexOf('/', path.indexOf("://") + 3);
			path = slash < 0 ? "/" : path.substring(slash);
		}
		if (path.startsWith("/")) {
			if (!(path + "/").startsWith(root)) {
				throw new Reply.Fault(404, "RESOURCE_NOT_FOUND", "Resource not found: " + url);
			}
			path = path.length() < root.length() ? "" : path.substring(root.length());
		}
		Headers headers = new Headers();
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0) {
				headers.add(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
			}
		}
		return new Call(requestLine[0], batch.base, path, rawQuery, headers, request[1].getBytes(StandardCharsets.UTF_8));
	}

	/** Writes one application/http reply part. */
	private static void write(StringBuilder out, String boundary, Reply reply) {
		out.append("--").append(boundary).append(CRLF).append("Content-Type: application/http").append(CRLF)
				.append("Content-Transfer-Encoding: binary").append(CRLF).append(CRLF).append("HTTP/1.1 ")
				.append(reply.status).append(' ').append(Reply.reason(reply.status)).append(CRLF);
		for (Map.Entry<String, String> h : reply.headers.entrySet()) {
			out.append(h.getKey()).append(": ").append(h.getValue()).append(CRLF);
		}
		out.append("Content-Length: ").append(reply.body.length).append(CRLF).append(CRLF)
				.append(new String(reply.body, StandardCharsets.UTF_8)).append(CRLF);
	}
}
