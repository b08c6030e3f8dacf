/*
 * Part of the stand-in server (see StandInServer): stands in for the data of the Gateway OData V2
 * service ZSALESORDERXX_SRV. Entity types, keys, property types and navigations are read from the
 * service's $metadata; the rows are kept in memory while the server runs.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The schema of the service and its rows. Values are held typed: Edm.String as String,
 * Edm.Decimal as BigDecimal (at the property's scale), Edm.DateTime as LocalDateTime (UTC);
 * other types as their literal text. Every data method locks the store, so a batch change set
 * can hold the lock over several changes and undo them with {@link #snapshot()} and
 * {@link #restore(Object)}.
 */
final class Store {

	/** A property of an entity type. */
	static final class Property {
		final String name;
		final String type;
		final int scale;

		Property(String name, String type, int scale) {
			this.name = name;
			this.type = type;
			this.scale = scale;
		}
	}

	/** A navigation property, joined to its target by the association's referential constraint. */
	static final class Nav {
		final String name;
		EntityType target;
		/** The target end has multiplicity "*". */
		boolean many;
		/** The target end has multiplicity "1": a row of this type needs its target row. */
		boolean required;
		/** This type is the principal of the constraint, so the targets depend on it. */
		boolean toDependent;
		/** Properties of this type and the target that must be equal, pairwise. */
		final List<String> from = new ArrayList<String>();
		final List<String> to = new ArrayList<String>();

		Nav(String name) {
			this.name = name;
		}
	}

	/** An entity type and the entity set that holds it. */
	static final class EntityType {
		final String name;
		String set;
		final Map<String, Property> properties = new LinkedHashMap<String, Property>();
		final List<String> keys = new ArrayList<String>();
		final Map<String, Nav> navs = new LinkedHashMap<String, Nav>();

		EntityType(String name) {
			this.name = name;
		}
	}

	private static final Pattern JSON_DATE = Pattern.compile("/Date\\((-?\\d+)([+-]\\d{4})?\\)/");

	/** The schema namespace, e.g. ZSALESORDERXX_SRV. */
	final String namespace;
	private final Map<String, EntityType> sets = new LinkedHashMap<String, EntityType>();
	private Map<String, Map<String, Map<String, Object>>> rows =
			new LinkedHashMap<String, Map<String, Map<String, Object>>>();

	/** Reads the entity types, sets and navigations from the EDMX text. */
	Store(String metadata) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder()
				.parse(new ByteArrayInputStream(metadata.getBytes(StandardCharsets.UTF_8)));
		Element schema = children(doc.getDocumentElement(), "DataServices").get(0);
		schema = children(schema, "Schema").get(0);
		namespace = schema.getAttribute("Namespace");
		Map<String, EntityType> types = new LinkedHashMap<String, EntityType>();
		for (Element et : children(schema, "EntityType")) {
			EntityType type = new EntityType(et.getAttribute("Name"));
			for (Element ref : children(children(et, "Key").get(0), "PropertyRef")) {
				type.keys.add(ref.getAttribute("Name"));
			}
			for (Element p : children(et, "Property")) {
				String scale = p.getAttribute("Scale");
				type.properties.put(p.getAttribute("Name"), new Property(p.getAttribute("Name"),
						p.getAttribute("Type"), scale.isEmpty() ? 0 : Integer.parseInt(scale)));
			}
			types.put(type.name, type);
		}
		Map<String, Element> associations = new LinkedHashMap<String, Element>();
		for (Element a : children(schema, "Association")) {
			associations.put(namespace + "." + a.getAttribute("Name"), a);
		}
		for (Element et : children(schema, "EntityType")) {
			EntityType type = types.get(et.getAttribute("Name"));
			for (Element np : children(et, "NavigationProperty")) {
				Nav nav = new Nav(np.getAttribute("Name"));
				Element association = associations.get(np.getAttribute("Relationship"));
				String fromRole = np.getAttribute("FromRole");
				for (Element end : children(association, "End")) {
					if (end.getAttribute("Role").equals(np.getAttribute("ToRole"))) {
						nav.target = types.get(end.getAttribute("Type").substring(namespace.length() + 1));
						nav.many = "*".equals(end.getAttribute("Multiplicity"));
						nav.required = "1".equals(end.getAttribute("Multiplicity"));
					}
				}
				for (Element constraint : children(association, "ReferentialConstraint")) {
					Element principal = children(constraint, "Principal").get(0);
					Element dependent = children(constraint, "Dependent").get(0);
					nav.toDependent = principal.getAttribute("Role").equals(fromRole);
					for (Element ref : children(nav.toDependent ? principal : dependent, "PropertyRef")) {
						nav.from.add(ref.getAttribute("Name"));
					}
					for (Element ref : children(nav.toDependent ? dependent : principal, "PropertyRef")) {
						nav.to.add(ref.getAttribute("Name"));
					}
				}
				type.navs.put(nav.name, nav);
			}
		}
		for (Element container : children(schema, "EntityContainer")) {
			for (Element set : children(container, "EntitySet")) {
				EntityType type = types.get(set.getAttribute("EntityType").substring(namespace.length() + 1));
				type.set = set.getAttribute("Name");
				sets.put(type.set, type);
				rows.put(type.set, new LinkedHashMap<String, Map<String, Object>>());
			}
		}
	}

	private static List<Element> children(Element parent, String localName) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && localName.equals(n.getLocalName())) {
				list.add((Element) n);
			}
		}
		return list;
	}

	/** The entity type held by the named entity set, or null. */
	EntityType set(String name) {
		return sets.get(name);
	}

	Collection<EntityType> types() {
		return sets.values();
	}

	/** All rows of the set, in the order they were created (copies). */
	synchronized List<Map<String, Object>> list(EntityType type) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : rows.get(type.set).values()) {
			list.add(new LinkedHashMap<String, Object>(row));
		}
		return list;
	}

	/** The row with the given key (a copy), or null. */
	synchronized Map<String, Object> get(EntityType type, Map<String, Object> key) {
		Map<String, Object> row = rows.get(type.set).get(keyPredicate(type, key));
		return row == null ? null : new LinkedHashMap<String, Object>(row);
	}

	/** The rows the navigation leads to from the given row (copies). */
	synchronized List<Map<String, Object>> related(Map<String, Object> row, Nav nav) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (nav.from.isEmpty()) {
			return list;
		}
		for (Map<String, Object> candidate : rows.get(nav.target.set).values()) {
			boolean match = true;
			for (int i = 0; i < nav.from.size(); i++) {
				Object a = row.get(nav.from.get(i));
				match &= a != null && a.equals(candidate.get(nav.to.get(i)));
			}
			if (match) {
				list.add(new LinkedHashMap<String, Object>(candidate));
			}
		}
		return list;
	}

	/**
	 * Adds a row. Properties not given are null. The key must be complete and new, and a row this
	 * one depends on (e.g. the header of an item) must exist.
	 */
	synchronized Map<String, Object> create(EntityType type, Map<String, Object> values) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		for (String name : type.properties.keySet()) {
			row.put(name, values.get(name));
		}
		for (String key : type.keys) {
			Object v = row.get(key);
			if (v == null || v.toString().isEmpty()) {
				throw new Reply.Fault(400, "MISSING_KEY", "Key property " + key + " of " + type.name + " is missing");
			}
		}
		String predicate = keyPredicate(type, row);
		if (rows.get(type.set).containsKey(predicate)) {
			throw new Reply.Fault(400, "DUPLICATE_KEY", type.name + " " + predicate + " already exists");
		}
		for (Nav nav : type.navs.values()) {
			if (nav.required && !nav.toDependent && !nav.from.isEmpty() && related(row, nav).isEmpty()) {
				throw new Reply.Fault(400, "NO_PRINCIPAL", nav.target.name + " for " + type.name + " "
						+ predicate + " does not exist");
			}
		}
		rows.get(type.set).put(predicate, row);
		return new LinkedHashMap<String, Object>(row);
	}

	/**
	 * Changes the row with the given key: a merge sets only the given properties, a replace sets
	 * all non-key properties (those not given become null). Key properties are never changed.
	 * Returns false when there is no such row.
	 */
	synchronized boolean update(EntityType type, Map<String, Object> key, Map<String, Object> values, boolean merge) {
		Map<String, Object> row = rows.get(type.set).get(keyPredicate(type, key));
		if (row == null) {
			return false;
		}
		for (String name : type.properties.keySet()) {
			if (!type.keys.contains(name) && (!merge || values.containsKey(name))) {
				row.put(name, values.get(name));
			}
		}
		return true;
	}

	/** Removes the row and, in turn, the rows that depend on it. Returns false when there is no such row. */
	synchronized boolean delete(EntityType type, Map<String, Object> key) {
		Map<String, Object> row = rows.get(type.set).remove(keyPredicate(type, key));
		if (row == null) {
			return false;
		}
		for (Nav nav : type.navs.values()) {
			if (nav.toDependent) {
				for (Map<String, Object> dependent : related(row, nav)) {
					delete(nav.target, dependent);
				}
			}
		}
		return true;
	}

	/** A copy of all rows, for {@link #restore(Object)}. */
	synchronized Object snapshot() {
		Map<String, Map<String, Map<String, Object>>> copy = new LinkedHashMap<String, Map<String, Map<String, Object>>>();
		for (Map.Entry<String, Map<String, Map<String, Object>>> set : rows.entrySet()) {
			Map<String, Map<String, Object>> setCopy = new LinkedHashMap<String, Map<String, Object>>();
			for (Map.Entry<String, Map<String, Object>> row : set.getValue().entrySet()) {
				setCopy.put(row.getKey(), new LinkedHashMap<String, Object>(row.getValue()));
			}
			copy.put(set.getKey(), setCopy);
		}
		return copy;
	}

	/** Puts back the rows of a snapshot. */
	@SuppressWarnings("unchecked")
	synchronized void restore(Object snapshot) {
		rows = (Map<String, Map<String, Map<String, Object>>>) snapshot;
	}

	/** The key predicate of a row as it appears in URLs: '1' or OrderId='1',Item='10'. */
	static String keyPredicate(EntityType type, Map<String, Object> row) {
		if (type.keys.size() == 1) {
			return literal(row.get(type.keys.get(0)));
		}
		StringBuilder sb = new StringBuilder();
		for (String key : type.keys) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(key).append('=').append(literal(row.get(key)));
		}
		return sb.toString();
	}

	private static String literal(Object value) {
		if (value instanceof String) {
			return "'" + ((String) value).replace("'", "''") + "'";
		} else if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString() + "M";
		} else if (value instanceof LocalDateTime) {
			return "datetime'" + value + "'";
		}
		return String.valueOf(value);
	}

	/** Reads a key predicate such as '1', OrderId='1' or Item='10',OrderId='1'. */
	static Map<String, Object> parseKey(EntityType type, String predicate) {
		List<String> parts = split(predicate, ',');
		Map<String, Object> key = new LinkedHashMap<String, Object>();
		if (parts.size() == 1 && type.keys.size() == 1 && split(parts.get(0), '=').size() == 1) {
			Property p = type.properties.get(type.keys.get(0));
			key.put(p.name, value(p, unquote(parts.get(0))));
		} else {
			for (String part : parts) {
				List<String> pair = split(part, '=');
				String name = pair.get(0).trim();
				if (pair.size() != 2 || !type.keys.contains(name) || key.containsKey(name)) {
					throw new Reply.Fault(400, "INVALID_KEY", "Invalid key predicate (" + predicate + ") for " + type.name);
				}
				key.put(name, value(type.properties.get(name), unquote(pair.get(1))));
			}
		}
		if (key.size() != type.keys.size()) {
			throw new Reply.Fault(400, "INVALID_KEY", "Invalid key predicate (" + predicate + ") for " + type.name);
		}
		return key;
	}

	/** Splits on the separator where it is not inside a quoted literal. */
	static List<String> split(String text, char separator) {
		List<String> parts = new ArrayList<String>();
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			} else if (c == separator && !quoted) {
				parts.add(text.substring(start, i));
				start = i + 1;
			}
		}
		parts.add(text.substring(start));
		return parts;
	}

	/** The text of a URL literal: 'a''b' gives a'b, datetime'...' its date, 1.5M the number. */
	static String unquote(String literal) {
		String s = literal.trim();
		int quote = s.indexOf('\'');
		if (quote >= 0 && s.length() > quote + 1 && s.endsWith("'")) {
			return s.substring(quote + 1, s.length() - 1).replace("''", "'");
		}
		if (s.matches("-?[0-9.]+[Mm]")) {
			return s.substring(0, s.length() - 1);
		}
		return s;
	}

	/**
	 * Converts a value read from a body or a URL (a String, or a JSON number) to the property's
	 * type; a value that does not fit gives a 400 fault.
	 */
	static Object value(Property p, Object raw) {
		if (raw == null) {
			return null;
		}
		String text = raw.toString().trim();
		try {
			if ("Edm.Decimal".equals(p.type)) {
				return new BigDecimal(text).setScale(p.scale, RoundingMode.HALF_UP);
			} else if ("Edm.DateTime".equals(p.type)) {
				Matcher m = JSON_DATE.matcher(text);
				if (m.matches()) {
					return LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(m.group(1))), ZoneOffset.UTC);
				}
				if (text.endsWith("Z")) {
					text = text.substring(0, text.length() - 1);
				}
				if (text.length() == 10) {
					return LocalDate.parse(text).atStartOfDay();
				}
				return LocalDateTime.parse(text).truncatedTo(ChronoUnit.MILLIS);
			}
		} catch (RuntimeException e) {
			throw new Reply.Fault(400, "INVALID_VALUE", "Invalid value '" + raw + "' for property " + p.name
					+ " of type " + p.type);
		}
		// Types other than Edm.Decimal and Edm.DateTime are kept as the given text without any
		// check, so "abc" for an Edm.Int32 property is accepted here, whereas an OData service
		// rejects it with 400.
		return raw.toString();
	}
}
