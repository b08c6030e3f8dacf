/*
 * Part of the stand-in server (see StandInServer): writes the replies of the stand-in for the
 * Gateway OData V2 service: Atom XML feeds and entries, OData V2 verbose JSON, and OData error bodies.
 */
package standin;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.Store.EntityType;
import standin.Store.Nav;
import standin.Store.Property;

/**
 * Writes rows of one service root (base) as Atom or JSON. Bodies hold no line breaks, so they
 * can go into $batch parts as they are. An expansion is a tree: navigation name to the
 * expansions below it.
 */
final class Writer {

	static final String ATOM_NS = "http://www.w3.org/2005/Atom";
	static final String M_NS = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata";
	static final String D_NS = "http://schemas.microsoft.com/ado/2007/08/dataservices";
	static final String XML_DECL = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
	static final String ATOM_FEED = "application/atom+xml;type=feed;charset=utf-8";
	static final String ATOM_ENTRY = "application/atom+xml;type=entry;charset=utf-8";
	static final String XML = "application/xml;charset=utf-8";
	static final String JSON = "application/json;charset=utf-8";
	private static final String NAMESPACES = " xmlns=\"" + ATOM_NS + "\" xmlns:m=\"" + M_NS + "\" xmlns:d=\"" + D_NS + "\"";
	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss");

	private final Store store;
	private final String base;
	private final boolean json;
	private final String updated = LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS) + "Z";

	Writer(Store store, String base, boolean json) {
		this.store = store;
		this.base = base;
		this.json = json;
	}

	/** A feed reply; path is the feed's URL below the root, e.g. SOHeaders('1')/SOItems. */
	Reply feed(EntityType type, String path, List<Map<String, Object>> rows, Map<String, Map<String, ?>> expand,
			Set<String> select) {
		StringBuilder sb = new StringBuilder();
		if (json) {
			sb.append("{\"d\":");
			jsonFeed(sb, type, rows, expand, select);
			return new Reply(200, JSON, sb.append('}').toString());
		}
		atomFeed(sb.append(XML_DECL), type, path, rows, expand, select, true);
		return new Reply(200, ATOM_FEED, sb.toString());
	}

	/** An entry reply with the given status. */
	Reply entry(int status, EntityType type, Map<String, Object> row, Map<String, Map<String, ?>> expand,
			Set<String> select) {
		StringBuilder sb = new StringBuilder();
		if (json) {
			sb.append("{\"d\":");
			jsonEntry(sb, type, row, expand, select);
			return new Reply(status, JSON, sb.append('}').toString());
		}
		atomEntry(sb.append(XML_DECL), type, row, expand, select, true);
		return new Reply(status, ATOM_ENTRY, sb.toString());
	}

	/**
	 * An entry reply for a result that is not a row of the store: string properties, in order,
	 * under the given id and type name.
	 */
	Reply plainEntry(String id, String typeName, Map<String, String> properties) {
		StringBuilder sb = new StringBuilder();
		if (json) {
			sb.append("{\"d\":{\"__metadata\":{\"id\":").append(Json.quote(id)).append(",\"uri\":")
					.append(Json.quote(id)).append(",\"type\":").append(Json.quote(typeName)).append('}');
			for (Map.Entry<String, String> p : properties.entrySet()) {
				sb.append(',').append(Json.quote(p.getKey())).append(':').append(Json.quote(p.getValue()));
			}
			return new Reply(200, JSON, sb.append("}}").toString());
		}
		sb.append(XML_DECL).append("<entry xml:base=\"").append(xml(base)).append('"').append(NAMESPACES).append('>')
				.append("<id>").append(xml(id)).append("</id><title type=\"text\">").append(xml(typeName))
				.append("</title><updated>").append(updated).append("</updated><category term=\"").append(xml(typeName))
				.append("\" scheme=\"").append(D_NS).append("/scheme\"/><content type=\"application/xml\"><m:properties>");
		for (Map.Entry<String, String> p : properties.entrySet()) {
			sb.append("<d:").append(p.getKey()).append('>').append(xml(p.getValue())).append("</d:")
					.append(p.getKey()).append('>');
		}
		sb.append("</m:properties></content></entry>");
		return new Reply(200, ATOM_ENTRY, sb.toString());
	}

	/** An OData error reply, on one line: XML, or JSON when json is set. */
	static Reply error(int status, String code, String message, boolean json) {
		if (json) {
			return new Reply(status, JSON, "{\"error\":{\"code\":" + Json.quote(code) + ",\"message\":{\"lang\":\"en\",\"value\":"
					+ Json.quote(message) + "}}}");
		}
		return new Reply(status, XML, XML_DECL + "<error xmlns=\"" + M_NS + "\"><code>" + xml(code)
				+ "</code><message xml:lang=\"en\">" + xml(message).replace("\n", " ").replace("\r", " ")
				+ "</message></error>");
	}

	/** The URL of a row below the root: SOHeaders('1'). */
	static String url(EntityType type, Map<String, Object> row) {
		String predicate = Store.keyPredicate(type, row);
		StringBuilder sb = new StringBuilder(type.set).append('(');
		for (byte b : predicate.getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (b & 0xff);
			if (c < 0x80 && (Character.isLetterOrDigit(c) || "-._~'(),=:@!$*;&".indexOf(c) >= 0)) {
				sb.append(c);
			} else {
				sb.append('%').append(String.format("%02X", b & 0xff));
			}
		}
		return sb.append(')').toString();
	}

	private void atomFeed(StringBuilder sb, EntityType type, String path, List<Map<String, Object>> rows,
			Map<String, Map<String, ?>> expand, Set<String> select, boolean top) {
		sb.append("<feed xml:base=\"").append(xml(base)).append('"').append(top ? NAMESPACES : "").append('>')
				.append("<id>").append(xml(base + path)).append("</id><title type=\"text\">").append(type.set)
				.append("</title><updated>").append(updated).append("</updated><author><name/></author><link href=\"")
				.append(xml(path)).append("\" rel=\"self\" title=\"").append(type.set).append("\"/>");
		for (Map<String, Object> row : rows) {
			atomEntry(sb, type, row, expand, select, false);
		}
		sb.append("</feed>");
	}

	@SuppressWarnings("unchecked")
	private void atomEntry(StringBuilder sb, EntityType type, Map<String, Object> row,
			Map<String, Map<String, ?>> expand, Set<String> select, boolean top) {
		String url = url(type, row);
		sb.append("<entry").append(top ? " xml:base=\"" + xml(base) + "\"" + NAMESPACES : "").append('>')
				.append("<id>").append(xml(base + url)).append("</id><title type=\"text\">").append(xml(url))
				.append("</title><updated>").append(updated).append("</updated><category term=\"")
				.append(store.namespace).append('.').append(type.name).append("\" scheme=\"").append(D_NS)
				.append("/scheme\"/><link href=\"").append(xml(url)).append("\" rel=\"self\" title=\"").append(type.name)
				.append("\"/><link href=\"").append(xml(url)).append("\" rel=\"edit\" title=\"").append(type.name).append("\"/>");
		for (Nav nav : type.navs.values()) {
			sb.append("<link href=\"").append(xml(url)).append('/').append(nav.name).append("\" rel=\"").append(D_NS)
					.append("/related/").append(nav.name).append("\" type=\"application/atom+xml;type=")
					.append(nav.many ? "feed" : "entry").append("\" title=\"").append(nav.name).append('"');
			if (expand == null || !expand.containsKey(nav.name)) {
				sb.append("/>");
				continue;
			}
			Map<String, Map<String, ?>> below = (Map<String, Map<String, ?>>) expand.get(nav.name);
			List<Map<String, Object>> targets = store.related(row, nav);
			sb.append("><m:inline>");
			if (nav.many) {
				atomFeed(sb, nav.target, url + "/" + nav.name, targets, below, null, false);
			} else if (!targets.isEmpty()) {
				atomEntry(sb, nav.target, targets.get(0), below, null, false);
			}
			sb.append("</m:inline></link>");
		}
		sb.append("<content type=\"application/xml\"><m:properties>");
		for (Property p : type.properties.values()) {
			if (select != null && !select.contains(p.name)) {
				continue;
			}
			Object v = row.get(p.name);
			sb.append("<d:").append(p.name);
			if (!"Edm.String".equals(p.type)) {
				sb.append(" m:type=\"").append(p.type).append('"');
			}
			if (v == null) {
				sb.append(" m:null=\"true\"/>");
			} else {
				sb.append('>').append(xml(text(v))).append("</d:").append(p.name).append('>');
			}
		}
		sb.append("</m:properties></content></entry>");
	}

	private void jsonFeed(StringBuilder sb, EntityType type, List<Map<String, Object>> rows,
			Map<String, Map<String, ?>> expand, Set<String> select) {
		sb.append("{\"results\":[");
		for (int i = 0; i < rows.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			jsonEntry(sb, type, rows.get(i), expand, select);
		}
		sb.append("]}");
	}

	@SuppressWarnings("unchecked")
	private void jsonEntry(StringBuilder sb, EntityType type, Map<String, Object> row,
			Map<String, Map<String, ?>> expand, Set<String> select) {
		String uri = base + url(type, row);
		sb.append("{\"__metadata\":{\"id\":").append(Json.quote(uri)).append(",\"uri\":").append(Json.quote(uri))
				.append(",\"type\":").append(Json.quote(store.namespace + "." + type.name)).append('}');
		for (Property p : type.properties.values()) {
			if (select != null && !select.contains(p.name)) {
				continue;
			}
			Object v = row.get(p.name);
			sb.append(',').append(Json.quote(p.name)).append(':');
			if (v == null) {
				sb.append("null");
			} else if (v instanceof LocalDateTime) {
				sb.append("\"/Date(").append(((LocalDateTime) v).toInstant(ZoneOffset.UTC).toEpochMilli()).append(")/\"");
			} else {
				// Every non-null value except a date-time is written as a JSON string here,
				// numbers and booleans included, whereas OData V2 verbose JSON writes Edm.Int32
				// and Edm.Boolean values as bare JSON numbers and true or false.
				sb.append(Json.quote(text(v)));
			}
		}
		for (Nav nav : type.navs.values()) {
			sb.append(',').append(Json.quote(nav.name)).append(':');
			if (expand == null || !expand.containsKey(nav.name)) {
				sb.append("{\"__deferred\":{\"uri\":").append(Json.quote(uri + "/" + nav.name)).append("}}");
				continue;
			}
			Map<String, Map<String, ?>> below = (Map<String, Map<String, ?>>) expand.get(nav.name);
			List<Map<String, Object>> targets = store.related(row, nav);
			if (nav.many) {
				// Expanded rows are passed no select, so they always carry every property, whereas
				// OData V2 lets $select name paths such as Nav/Prop to narrow an expanded entry.
				jsonFeed(sb, nav.target, targets, below, null);
			} else if (targets.isEmpty()) {
				sb.append("null");
			} else {
				jsonEntry(sb, nav.target, targets.get(0), below, null);
			}
		}
		sb.append('}');
	}

	/** The literal text of a value: decimals plain, date-times as 2014-03-05T00:00:00[.SSS]. */
	private static String text(Object v) {
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).toPlainString();
		} else if (v instanceof LocalDateTime) {
			LocalDateTime t = (LocalDateTime) v;
			return t.getNano() == 0 ? DATE_TIME.format(t) : DATE_TIME.format(t) + String.format(".%03d", t.getNano() / 1000000);
		}
		return v.toString();
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("\r", "&#13;");
	}
}
