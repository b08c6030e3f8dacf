/*
 * Part of the stand-in server (see StandInServer): stands in for media resources of the Gateway
 * OData V2 service (media link entries with their $value), which ZSALESORDERXX's own metadata
 * lacks: a small store under <service root>/Media that keeps bytes with their content type.
 */
package standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * POST Media (the bytes, their Content-Type, an optional Slug naming them) creates; GET, PUT and
 * DELETE on Media('id')/$value (or Media('id')) read, replace and remove. GET Media('id') gives
 * the media link entry. OData content types are refused: they are not media.
 */
final class Media {

	static final String SET = "Media";
	private static final Pattern ENTRY = Pattern.compile("Media\\('((?:[^']|'')*)'\\)(/\\$value)?");

	/** Stored media: the content type and the bytes. */
	private static final class Item {
		final String contentType;
		final byte[] bytes;

		Item(String contentType, byte[] bytes) {
			this.contentType = contentType;
			this.bytes = bytes;
		}
	}

	private final Map<String, Item> items = new LinkedHashMap<String, Item>();
	private int lastId;

	/** True when the path below the service root is the media set or one of its entries. */
	static boolean handles(String path) {
		return path.equals(SET) || path.startsWith(SET + "(");
	}

	synchronized Reply handle(Call call) {
		try {
			return serve(call);
		} catch (IllegalArgumentException e) {
			return Writer.error(400, "INVALID_SLUG", "Malformed Slug: " + e.getMessage(), call.json());
		}
	}

	private Reply serve(Call call) {
		String type = call.headers.getFirst("Content-Type");
		boolean media = type != null && !type.toLowerCase().matches("\\s*application/(xml|atom\\+xml|json)\\b.*");
		if (call.path.equals(SET)) {
			// GET on the Media set itself gets 405 in this stub, while an OData V2 entity set
			// answers GET with a feed of its entries.
			if (!call.method.equals("POST")) {
				return Writer.error(405, "METHOD_NOT_ALLOWED", "Media takes POST", call.json());
			}
			if (!media) {
				return Writer.error(415, "UNSUPPORTED_MEDIA_TYPE", "Media needs a media content type, not " + type, call.json());
			}
			String slug = call.headers.getFirst("Slug");
			String id = slug == null || slug.trim().isEmpty() ? null : URLDecoder.decode(slug.trim().replace("+", "%2B"),
					StandardCharsets.UTF_8);
			while (id == null || (slug == null || slug.trim().isEmpty()) && items.containsKey(id)) {
				id = String.valueOf(++lastId);
			}
			if (items.containsKey(id)) {
				return Writer.error(400, "DUPLICATE_KEY", "Media '" + id + "' already exists", call.json());
			}
			items.put(id, new Item(type, call.body));
			return entry(201, call.base, id).header("Location", call.base + url(id) + "/$value");
		}
		Matcher m = ENTRY.matcher(call.path);
		String id = m.matches() ? m.group(1).replace("''", "'") : null;
		Item item = id == null ? null : items.get(id);
		if (item == null) {
			return Writer.error(404, "RESOURCE_NOT_FOUND", "No media for segment '" + call.path + "'", call.json());
		}
		switch (call.method) {
		case "GET":
		case "HEAD":
			if (m.group(2) == null) {
				return entry(200, call.base, id);
			}
			Reply reply = new Reply(200).header("Content-Type", item.contentType);
			reply.body = item.bytes;
			return reply;
		case "PUT":
			if (!media) {
				return Writer.error(415, "UNSUPPORTED_MEDIA_TYPE", "Media needs a media content type, not " + type, call.json());
			}
			items.put(id, new Item(type, call.body));
			return new Reply(204);
		case "DELETE":
			items.remove(id);
			return new Reply(204);
		default:
			return Writer.error(405, "METHOD_NOT_ALLOWED", "Method " + call.method + " not allowed on media", call.json());
		}
	}

	/** The media link entry: content src and edit-media link point at the $value. */
	private Reply entry(int status, String base, String id) {
		Item item = items.get(id);
		String url = url(id);
		// The entry written here has no atom:updated and no atom:author, though the Atom format
		// requires both in every entry; this stub leaves them out.
		return new Reply(status, Writer.ATOM_ENTRY, Writer.XML_DECL + "<entry xml:base=\"" + Writer.xml(base) + "\" xmlns=\""
				+ Writer.ATOM_NS + "\" xmlns:m=\"" + Writer.M_NS + "\" xmlns:d=\"" + Writer.D_NS + "\"><id>" + Writer.xml(base + url)
				+ "</id><title type=\"text\">" + Writer.xml(id) + "</title><link href=\"" + url + "\" rel=\"edit\" title=\"Media\"/>"
				+ "<link href=\"" + url + "/$value\" rel=\"edit-media\" type=\"" + Writer.xml(item.contentType) + "\"/>"
				+ "<content type=\"" + Writer.xml(item.contentType) + "\" src=\"" + url + "/$value\"/><m:properties><d:Id>"
				+ Writer.xml(id) + "</d:Id><d:Size m:type=\"Edm.Int32\">" + item.bytes.length + "</d:Size></m:properties></entry>");
	}

	/** Media('id') with the id quoted and percent-encoded where URLs need it. */
	private static String url(String id) {
		StringBuilder sb = new StringBuilder(SET).append("('");
		for (byte b : id.replace("'", "''").getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (b & 0xff);
			sb.append(c < 0x80 && (Character.isLetterOrDigit(c) || "-._~'".indexOf(c) >= 0) ? String.valueOf(c)
					: String.format("%%%02X", b & 0xff));
		}
		return sb.append("')").toString();
	}
}
