/*
 * Part of the stand-in server (see StandInServer): stands in for the Gateway OData V2 service
 * ZSALESORDERXX_SRV: service document, $metadata, the SOHeaders and SOItems entity sets with
 * keys, navigation, query options, create/update/delete and $batch, over the rows of a Store.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import standin.Store.EntityType;
import standin.Store.Nav;
import standin.Store.Property;

/**
 * Serves one request below the service root ({@link Call#path}). Authentication and CSRF are
 * the server's business; this class only reads and changes data.
 */
final class ODataService {

	/** Where the shipped service document and $metadata live on the class path. */
	static final String RESOURCES = "/com/selraro/salesorderxx/v1/ZSALESORDERXX_SRV_";
	/** The service root the shipped files name; replaced by the root each request was sent to. */
	static final String FILE_BASE = "http://localhost:8080/sap/opu/odata/sap/ZSALESORDERXX_SRV/";

	private static final Pattern SEGMENT = Pattern.compile("([A-Za-z_][A-Za-z0-9_]*)(?:\\((.*)\\))?");
	private static final Pattern COMPARISON = Pattern.compile("\\s*([A-Za-z_][A-Za-z0-9_]*)\\s+(eq|ne|gt|ge|lt|le)\\s+([A-Za-z]*'(?:[^']|'')*'|[^\\s']+)\\s*");
	/**
	 * $inlinecount and $skiptoken, which OData V2 defines as system query options, are not in this
	 * set, so this stub answers them with 400 where an OData V2 service accepts them.
	 */
	private static final Set<String> OPTIONS = Set.of("$format", "$expand", "$select", "$filter", "$orderby", "$top", "$skip");

	final Store store;
	private final String serviceDocument;
	private final String metadata;

	ODataService() throws Exception {
		serviceDocument = resource("servicedocument.xml");
		metadata = resource("metadata.xml");
		store = new Store(metadata);
		seed();
	}

	private static String resource(String name) throws IOException {
		try (InputStream in = ODataService.class.getResourceAsStream(RESOURCES + name)) {
			if (in == null) {
				throw new IOException("Not on the class path: " + RESOURCES + name);
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Three sales orders with two items each; an order's value is the sum of its items. */
	private void seed() {
		String[][] orders = {
			{ "1", "OR", "2014-03-05T00:00:00", "0000100001", "1000", "10", "00", "EUR" },
			{ "2", "OR", "2014-03-12T00:00:00", "0000100002", "1000", "12", "00", "EUR" },
			{ "3", "TA", "2014-04-02T00:00:00", "0000300007", "3000", "10", "00", "USD" } };
		String[][] items = {
			{ "1", "10", "P-100", "Pump PRECISION 100", "1000", "2", "PC", "2400.00" },
			{ "1", "20", "V-050", "Valve DN50", "1000", "10", "PC", "450.00" },
			{ "2", "10", "B-6204", "Ball bearing 6204", "1000", "50", "PC", "325.50" },
			{ "2", "20", "M-075", "Gear motor 0.75 kW", "1200", "1", "PC", "890.00" },
			{ "3", "10", "CP-01", "Control panel", "3000", "1", "PC", "2400.00" },
			{ "3", "20", "C-315", "Cable 3x1.5 mm2", "3000", "100", "M", "180.00" } };
		EntityType header = store.set("SOHeaders");
		EntityType item = store.set("SOItems");
		for (String[] order : orders) {
			BigDecimal sum = BigDecimal.ZERO;
			for (String[] line : items) {
				if (line[0].equals(order[0])) {
					sum = sum.add(new BigDecimal(line[7]));
				}
			}
			store.create(header, values(header, order[0], order[1], order[2], order[3], order[4], order[5], order[6],
					sum.toPlainString(), order[7]));
		}
		for (String[] line : items) {
			store.create(item, values(item, (Object[]) line));
		}
	}

	private static Map<String, Object> values(EntityType type, Object... texts) {
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		int i = 0;
		for (Property p : type.properties.values()) {
			values.put(p.name, Store.value(p, texts[i++]));
		}
		return values;
	}

	/** Serves the call; a fault becomes an OData error reply. */
	Reply handle(Call call) {
		try {
			return serve(call);
		} catch (Reply.Fault f) {
			return Writer.error(f.status, f.code, f.getMessage(), call.json());
		}
	}

	private Reply serve(Call call) {
		boolean read = call.method.equals("GET") || call.method.equals("HEAD");
		if (call.path.isEmpty() || call.path.equals("$metadata")) {
			if (!read) {
				throw new Reply.Fault(405, "METHOD_NOT_ALLOWED", "Method " + call.method + " not allowed on this resource");
			}
			String text = call.path.isEmpty() ? serviceDocument : metadata;
			return new Reply(200, Writer.XML, text.replace(FILE_BASE, call.base));
		}
		if (call.path.equals("$batch")) {
			if (!call.method.equals("POST")) {
				throw new Reply.Fault(405, "METHOD_NOT_ALLOWED", "$batch needs POST");
			}
			return Batch.handle(this, call);
		}
		for (String option : call.query.keySet()) {
			if (option.startsWith("$") && !OPTIONS.contains(option)) {
				throw new Reply.Fault(400, "INVALID_OPTION", "System query option " + option + " is not supported");
			}
		}
		List<String> segments = Store.split(call.path, '/');
		Matcher m = SEGMENT.matcher(segments.get(0));
		EntityType type = m.matches() ? store.set(m.group(1)) : null;
		// Only an entity set, one entity and one navigation step from it are served; OData V2
		// paths such as Set/$count, a $links path, a single property or a property's /$value all
		// end in 404 here.
		if (type == null || segments.size() > 2) {
			throw new Reply.Fault(404, "RESOURCE_NOT_FOUND", "Resource not found for segment '" + call.path + "'");
		}
		Map<String, Object> key = m.group(2) == null ? null : Store.parseKey(type, m.group(2));
		Nav nav = null;
		if (segments.size() == 2) {
			nav = type.navs.get(segments.get(1));
			if (nav == null || key == null) {
				throw new Reply.Fault(404, "RESOURCE_NOT_FOUND", "Resource not found for segment '" + segments.get(1) + "'");
			}
		}
		Writer writer = new Writer(store, call.base, call.json());
		Map<String, Object> row = key == null ? null : store.get(type, key);
		if (key != null && row == null) {
			throw new Reply.Fault(404, "RESOURCE_NOT_FOUND", "No " + type.name + " with key ("
					+ Store.keyPredicate(type, key) + ")");
		}
		switch (call.method) {
		case "GET":
		case "HEAD":
			if (key == null) {
				return writer.feed(type, type.set, query(call, type, store.list(type)), expand(call, type), select(call, type));
			} else if (nav == null) {
				return writer.entry(200, type, row, expand(call, type), select(call, type));
			} else if (nav.many) {
				return writer.feed(nav.target, Writer.url(type, row) + "/" + nav.name,
						query(call, nav.target, store.related(row, nav)), expand(call, nav.target), select(call, nav.target));
			}
			List<Map<String, Object>> targets = store.related(row, nav);
			if (targets.isEmpty()) {
				throw new Reply.Fault(404, "RESOURCE_NOT_FOUND", "No " + nav.name + " for " + Writer.url(type, row));
			}
			return writer.entry(200, nav.target, targets.get(0), expand(call, nav.target), select(call, nav.target));
		case "POST":
			// A POST through a navigation, such as SOHeaders('1')/SOItems, falls through to 405 in
			// this stub, while OData V2 creates the new entity there and links it to the one named
			// by the key.
			if (key != null) {
				break;
			}
			Map<String, Object> created = store.create(type, readBody(call, type));
			return writer.entry(201, type, created, null, null).header("Location", call.base + Writer.url(type, created));
		case "PUT":
		case "MERGE":
		case "PATCH":
			if (key == null || nav != null) {
				break;
			}
			store.update(type, key, readBody(call, type), !call.method.equals("PUT"));
			return new Reply(204);
		case "DELETE":
			if (key == null || nav != null) {
				break;
			}
			store.delete(type, key);
			return new Reply(204);
		default:
		}
		throw new Reply.Fault(405, "METHOD_NOT_ALLOWED", "Method " + call.method + " not allowed on " + call.path);
	}

	/** Applies $filter, $orderby, $skip and $top to the rows of a feed. */
	private List<Map<String, Object>> query(Call call, EntityType type, List<Map<String, Object>> rows) {
		String filter = call.query.get("$filter");
		if (filter != null) {
			List<Map<String, Object>> kept = new ArrayList<Map<String, Object>>();
			// $filter is split only on and; or, not, parentheses, arithmetic and functions such as
			// substringof or startswith, all part of OData V2, leave a clause that fails the
			// COMPARISON match, so this stub answers them with 400.
			List<String> clauses = splitAnd(filter);
			for (Map<String, Object> row : rows) {
				boolean match = true;
				for (String clause : clauses) {
					match &= test(type, row, clause);
				}
				if (match) {
					kept.add(row);
				}
			}
			rows = kept;
		}
		String orderby = call.query.get("$orderby");
		if (orderby != null) {
			Comparator<Map<String, Object>> order = null;
			for (String part : orderby.split(",")) {
				String[] words = part.trim().split("\\s+");
				Property p = type.properties.get(words[0]);
				boolean desc = words.length == 2 && words[1].equals("desc");
				if (p == null || words.length > 2 || (words.length == 2 && !desc && !words[1].equals("asc"))) {
					throw new Reply.Fault(400, "INVALID_OPTION", "Invalid $orderby: " + orderby);
				}
				Comparator<Map<String, Object>> c = Comparator.comparing(r -> comparable(r.get(p.name)),
						Comparator.nullsFirst(Comparator.<Comparable<Object>>naturalOrder()));
				c = desc ? c.reversed() : c;
				order = order == null ? c : order.thenComparing(c);
			}
			rows.sort(order);
		}
		int skip = count(call, "$skip");
		int top = count(call, "$top");
		int from = Math.min(skip, rows.size());
		return new ArrayList<Map<String, Object>>(rows.subList(from, top < 0 ? rows.size() : Math.min(rows.size(), from + top)));
	}

	@SuppressWarnings("unchecked")
	private static Comparable<Object> comparable(Object v) {
		return (Comparable<Object>) v;
	}

	private static int count(Call call, String option) {
		String text = call.query.get(option);
		if (text == null) {
			return option.equals("$top") ? -1 : 0;
		}
		try {
			int n = Integer.parseInt(text.trim());
			if (n >= 0) {
				return n;
			}
		} catch (NumberFormatException e) {
			// reported below
		}
		throw new Reply.Fault(400, "INVALID_OPTION", "Invalid " + option + ": " + text);
	}

	/** Splits a filter on " and " outside quoted literals. */
	private static List<String> splitAnd(String filter) {
		List<String> clauses = new ArrayList<String>();
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < filter.length(); i++) {
			if (filter.charAt(i) == '\'') {
				quoted = !quoted;
			} else if (!quoted && filter.regionMatches(true, i, " and ", 0, 5)) {
				clauses.add(filter.substring(start, i));
				start = i + 5;
			}
		}
		clauses.add(filter.substring(start));
		return clauses;
	}

	/** Tests one comparison "Property op literal" against a row. */
	private static boolean test(EntityType type, Map<String, Object> row, String clause) {
		Matcher m = COMPARISON.matcher(clause);
		Property p = m.matches() ? type.properties.get(m.group(1)) : null;
		if (p == null) {
			throw new Reply.Fault(400, "INVALID_OPTION", "Unsupported $filter expression: " + clause);
		}
		Object value = m.group(3).equals("null") ? null : Store.value(p, Store.unquote(m.group(3)));
		Object actual = row.get(p.name);
		String op = m.group(2);
		if (op.equals("eq") || op.equals("ne")) {
			return (actual == null ? value == null : actual.equals(value)) == op.equals("eq");
		}
		if (actual == null || value == null) {
			return false;
		}
		int c = comparable(actual).compareTo(value);
		return op.equals("gt") ? c > 0 : op.equals("ge") ? c >= 0 : op.equals("lt") ? c < 0 : c <= 0;
	}

	/** Reads $expand into a tree of navigation names, e.g. SOItems/SOHeader. Null when absent. */
	private static Map<String, Map<String, ?>> expand(Call call, EntityType type) {
		String text = call.query.get("$expand");
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		Map<String, Map<String, ?>> tree = new LinkedHashMap<String, Map<String, ?>>();
		for (String path : text.split(",")) {
			Map<String, Map<String, ?>> level = tree;
			EntityType at = type;
			for (String name : path.trim().split("/")) {
				Nav nav = at.navs.get(name.trim());
				if (nav == null) {
					throw new Reply.Fault(400, "INVALID_OPTION", "Invalid $expand: " + name.trim() + " is no navigation of " + at.name);
				}
				@SuppressWarnings("unchecked")
				Map<String, Map<String, ?>> next = (Map<String, Map<String, ?>>) level.get(nav.name);
				if (next == null) {
					next = new LinkedHashMap<String, Map<String, ?>>();
					level.put(nav.name, next);
				}
				level = next;
				at = nav.target;
			}
		}
		return tree;
	}

	/** Reads $select into the set of properties to write. Null (all) when absent or "*". */
	private static Set<String> select(Call call, EntityType type) {
		String text = call.query.get("$select");
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		Set<String> names = new LinkedHashSet<String>();
		for (String name : text.split(",")) {
			name = name.trim();
			if (name.equals("*")) {
				return null;
			}
			if (!type.properties.containsKey(name) && !type.navs.containsKey(name)) {
				throw new Reply.Fault(400, "INVALID_OPTION", "Invalid $select: " + name + " is no property of " + type.name);
			}
			names.add(name);
		}
		return names;
	}

	/**
	 * Reads the property values of a request body: an Atom entry (or bare m:properties) in XML, or
	 * a JSON object, with or without the "d" wrapper. Navigation properties and __metadata are
	 * skipped; an unknown property is an error.
	 */
	private static Map<String, Object> readBody(Call call, EntityType type) {
		List<String> contentTypes = call.headers.get("Content-Type");
		if (contentTypes != null) {
			boolean known = false;
			for (String ct : contentTypes) {
				known |= ct.toLowerCase().matches("\\s*application/(xml|atom\\+xml|json)\\b.*");
			}
			if (!known) {
				throw new Reply.Fault(415, "UNSUPPORTED_MEDIA_TYPE", "Content type " + contentTypes + " is not supported");
			}
		}
		String text = new String(call.body, StandardCharsets.UTF_8).trim();
		Map<String, Object> raw = new LinkedHashMap<String, Object>();
		if (text.startsWith("{")) {
			Object parsed;
			try {
				parsed = Json.parse(text);
			} catch (IllegalArgumentException e) {
				throw new Reply.Fault(400, "INVALID_BODY", e.getMessage());
			}
			@SuppressWarnings("unchecked")
			Map<String, Object> object = (Map<String, Object>) parsed;
			if (object.size() == 1 && object.get("d") instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, Object> inner = (Map<String, Object>) object.get("d");
				object = inner;
			}
			raw.putAll(object);
		} else if (text.startsWith("<")) {
			Element properties;
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				NodeList found = factory.newDocumentBuilder()
						.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)))
						.getElementsByTagNameNS("*", "properties");
				properties = (Element) found.item(0);
			} catch (Exception e) {
				throw new Reply.Fault(400, "INVALID_BODY", "Malformed XML body: " + e.getMessage());
			}
			if (properties == null) {
				throw new Reply.Fault(400, "INVALID_BODY", "The XML body holds no m:properties");
			}
			for (Node n = properties.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					raw.put(n.getLocalName(), isNull((Element) n) ? null : n.getTextContent());
				}
			}
		} else {
			throw new Reply.Fault(400, "INVALID_BODY", text.isEmpty() ? "The request body is empty"
					: "The request body is neither XML nor JSON");
		}
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> e : raw.entrySet()) {
			Property p = type.properties.get(e.getKey());
			if (p != null) {
				if (e.getValue() instanceof Map || e.getValue() instanceof List) {
					throw new Reply.Fault(400, "INVALID_VALUE", "Invalid value for property " + p.name);
				}
				values.put(p.name, Store.value(p, e.getValue()));
			} else if (!e.getKey().equals("__metadata") && !type.navs.containsKey(e.getKey())) {
				throw new Reply.Fault(400, "INVALID_PROPERTY", "Property " + e.getKey() + " is not a property of " + type.name);
			}
		}
		return values;
	}

	private static boolean isNull(Element e) {
		NamedNodeMap attributes = e.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node a = attributes.item(i);
			if ("null".equals(a.getLocalName()) && "true".equals(a.getNodeValue())) {
				return true;
			}
		}
		return false;
	}
}
