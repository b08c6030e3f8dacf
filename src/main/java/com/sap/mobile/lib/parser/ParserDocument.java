/*
 * Holds a tree of named elements, attributes and text values as two flat arrays. routes stores
 * name ids from the static nameMap, positive to open a node and negated to close it; the marker 1
 * stands for a text value and 2 for an attribute value. strings holds one entry per marker, in the
 * order the markers appear. Each query puts the current element's name in front of the caller's
 * route, often adds a marker name at the end, and walks routes with getDocumentPositions or
 * getStringPositions, counting the markers it passes to find the strings index of a match. Edits
 * rebuild both arrays through the remove, replace and insert helpers. Ids only mean something
 * against the same nameMap, which writeNameMap and readNameMap persist.
 */
package com.sap.mobile.lib.parser;

import com.sap.mobile.lib.persistence.PersistenceException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Example of the encoding: a root with attribute id="7" and a child a holding text "x" is routes
 * [root, id, 2, -id, a, 1, -a, -root] with strings ["7", "x"]. An attribute is always a triple of
 * name, marker 2 and negated name. A text value is marker 1 inside its element. The attribute
 * strings of an element come before its other strings.
 */
public class ParserDocument implements IParserDocument, Externalizable {
	/**
	 * Route name that isMatched pairs with marker 1, because nameMap holds this string at index 1.
	 */
	static final transient String VALUE_STRING = "'";
	/**
	 * Route name for marker 2, held in nameMap at index 2.
	 */
	static final transient String ATTRIBUTE_STRING = "\"";
	/**
	 * Wildcard route step that matches any name. The search loops record it as 0 in intRoute, so
	 * later siblings at that level match any id.
	 */
	static final transient String ANY_STRING = "\\";
	/**
	 * These ids equal the indexes of VALUE_STRING and ATTRIBUTE_STRING in nameMap, so
	 * nameMap.get(routeId) on a marker gives its route name.
	 */
	static final transient int VALUE_ID = 1;
	static final transient int ATTRIBUTE_ID = 2;
	/**
	 * Maps a namespace URI to its prefix. toXMLString uses it for the xmlns declarations, and
	 * getPrefix and getPrefixForUri look prefixes up in it. It is static, so every document shares
	 * it.
	 */
	protected static Map<String, String> prefixMapping = new HashMap<String, String>();
	/**
	 * Name id to name. Documents store only indexes into this static list, so entries must never
	 * move or be dropped while documents that use them exist.
	 */
	static List<String> nameMap;

	static {
		prefixMapping.put("http://www.w3.org/2007/app", "app");
		prefixMapping.put("http://www.w3.org/2005/Atom", "atom");
		prefixMapping.put("http://schemas.microsoft.com/ado/2007/08/dataservices", "d");
		prefixMapping.put("http://schemas.microsoft.com/ado/2007/06/edmx", "edmx");
		prefixMapping.put("http://schemas.microsoft.com/ado/2007/08/dataservices/metadata", "m");
		prefixMapping.put("http://www.sap.com/Protocols/SAPData", "sap");
		prefixMapping.put("http://www.sap.com/Protocols/SAPData/GenericPlayer", "gp");
		
		nameMap = new ArrayList<String>();
		// Index 0 is kept null so that no name gets id 0. getNameId returns 0 for "not found", and
		// negating an id to close a node only works for non-zero ids.
		nameMap.add(null);
		nameMap.add(VALUE_STRING);
		nameMap.add(ATTRIBUTE_STRING);
	}

	private static final long serialVersionUID = 1L;

	public static void writeNameMap(BufferedWriter writer) throws IOException {
		// write(int) emits one character whose code is the entry count; readNameMap takes it back
		// with read(). The count therefore occupies a single char and no newline.
		writer.write(prefixMapping.size());
		for (Entry<String, String> prefixMapEntry : prefixMapping.entrySet()) {
			writer.write(prefixMapEntry.getKey());
			writer.write('\n');
			writer.write(prefixMapEntry.getValue());
			writer.write('\n');
		}
		// The three fixed entries at indexes 0 to 2 are skipped, since readNameMap recreates them
		// before adding the stored names.
		for (int i = 3; i < nameMap.size(); i++) {
			writer.write(nameMap.get(i));
			writer.write('\n');			
		}
	}
	
	public static void readNameMap(BufferedReader reader) throws IOException {
		// Replaces the static maps rather than merging into them. Documents already in memory keep
		// their ids, so the stream must describe the same list they were built with.
		prefixMapping = new HashMap<String, String>();
		int prefixMapSize = reader.read();
		for (int i = 0; i < prefixMapSize; i++) {
			prefixMapping.put(reader.readLine(), reader.readLine());
		}
		nameMap = new ArrayList<String>();
		nameMap.add(null);
		nameMap.add(VALUE_STRING);
		nameMap.add(ATTRIBUTE_STRING);
		// Names are read until readLine returns null, so the name list has to be the last thing in
		// the stream.
		String name = reader.readLine();
		while (name != null) {
			nameMap.add(name);
			name = reader.readLine();
		}
	}
	
	protected static final String URL_PROTOCOL_PREFIX = "://";
	public static Map<String, String> getPrefixMapping() {
		return prefixMapping;
	}
	public static void setPrefixMapping(Map<String, String> prefixMapping) {
		ParserDocument.prefixMapping = prefixMapping;
	}
	public static String getPrefix(String uri) {
		return prefixMapping.get(uri);
	}
	
	/**
	 * Resolve url, which can be a relative url or a complete url, using the base url 
	 * @param baseUrl  - The target url, must not be an relative url!
	 * @param url
	 * @return 
	 */
	public static String resolveUrl(String baseUrl, String url){
		String actuallyUrl = url;
		// The url is returned as given when the base is null or blank, or when the url already
		// contains "://".
		if(baseUrl != null && baseUrl.trim().length() != 0 && !actuallyUrl.contains(URL_PROTOCOL_PREFIX)) {
			if(!baseUrl.endsWith("/")){
				// Adds a trailing slash so that a plain relative url is joined with exactly one
				// slash.
				baseUrl = baseUrl + "/";
			}
			if(!actuallyUrl.startsWith("/")){
				//plain relative uri
				actuallyUrl = baseUrl + actuallyUrl;
			} else {
				//absolute uri in the same path
				int protocolPosition = baseUrl.indexOf(URL_PROTOCOL_PREFIX);
				int start = protocolPosition > -1 ? protocolPosition + URL_PROTOCOL_PREFIX.length() : 0;
				int end = baseUrl.indexOf('/', start);
				actuallyUrl = baseUrl.substring(0, end) + actuallyUrl;
			}
		}
		return actuallyUrl;
	}
	
	@Override
	public String getPrefixForUri(String uri) {
		return prefixMapping.get(uri);
	}

	public static void setNameMap(List<String> nameMap) {
		ParserDocument.nameMap = nameMap;
	}

	public static List<String> getNameMap() {
		return nameMap;
	}

	/**
	 * Looks a name up as an id in three stages: an exact match, then, if checkWithoutPrefix is set
	 * and the name has no colon, a match on the part after the colon, then an append when
	 * addIfNotExist is set. With neither match nor append it returns 0.
	 */
	static int getNameId(String name, boolean checkWithoutPrefix, boolean addIfNotExist) {
		int i = nameMap.size()-1;
		// Searches from the end of the list. Index 0 is null, so equals never matches it.
		for (;i>=0; i--) {
			String mapName = nameMap.get(i);
			if (name.equals(mapName)) return i;
		}
		// For example "title" finds "atom:title". If "atom:title" and "app:title" are both
		// present, the name is ambiguous and an exception is thrown instead of picking one.
		if (checkWithoutPrefix && name.indexOf(':')<0) {
			int find = -1;
			// Stops above index 0 so that indexOf is never called on the null entry.
			for (i = nameMap.size()-1; i>0; i--) {
				String mapName = nameMap.get(i);
				int pos=mapName.indexOf(':');
				// Skips names without a prefix and names that end in a colon, since these have no
				// local part to compare.
				if (pos<0 || mapName.length()==pos+1) continue;
				mapName = mapName.substring(pos+1);
				if (name.equals(mapName)) {
					if (find>-1) {
						throw new IllegalArgumentException(
								name + " is + ambigous; it can be matched with several prefixes.");
					}
					find = i;
				}
			}
			if (find>-1)
				return find;
		}
		if (!addIfNotExist) return 0;
		// The new id is the old list size. Because ids are list positions, every document sees the
		// same id for this name from now on.
		nameMap.add(name);
		return nameMap.size()-1;
	}
	/**
	 * Free-form key/value pairs kept beside the tree. They are created lazily by putExtension and
	 * persisted by write and writeExternal, but not by the copy constructor or clone.
	 */
	protected Map<String, String> extensions;
	/**
	 * Carried through writeExternal and readExternal; write and read do not store it.
	 */
	boolean isJson=false;
	protected boolean isComplexEntity=false;
	/**
	 * Opening ids, negated closing ids and the markers 1 and 2. Index 0 always holds this
	 * document's own element.
	 */
	protected int[] routes;
	/**
	 * One string per marker in routes, in the same order. The n-th marker met in a scan of routes
	 * owns strings[n].
	 */
	protected String[] strings;

	ParserDocument() {
		this(ROOT_DOCUMENT_NAME);
	}
	
	protected ParserDocument(boolean isComplex) {
		this(ROOT_DOCUMENT_NAME);
		this.isComplexEntity = isComplex;
	}
	/**
	 * Creates a root parser document.
	 * 
	 * @param name
	 *            is the name of root element.
	 * @throws IllegalArgumentException
	 *             if argument is null.
	 */
	public ParserDocument(String name) {
		if (name == null)
			throw new IllegalArgumentException(
					"Argument 'name' must not be null.");
		int nameId = getNameId(name, false, true);
		// A new root is just its open and close ids, for example {5, -5}, with no strings.
		routes = new int[] { nameId, nameId * -1 };
		strings = new String[] {};
	}

	protected ParserDocument(String name, boolean setJson) {
		this.isJson = setJson;
		if (name == null)
			throw new IllegalArgumentException(
					"Argument 'name' must not be null.");
		int nameId = getNameId(name, false, true);
		routes = new int[] { nameId, nameId * -1 };
		strings = new String[] {};
	}

	/**
	 * The given strings array is passed through getXMLDecodedString in place and then kept, so the
	 * caller's array is shared with this document. routes is kept without a copy.
	 */
	protected ParserDocument(int[] routes, String[] strings) {
		if (routes == null)
			throw new IllegalArgumentException(
					"Argument 'routes' must not be null.");
		if (strings == null)
			throw new IllegalArgumentException(
					"Argument 'values' must not be null.");
		this.routes = routes;
		int i = 0;
		for (String str : strings) {
			strings[i++] = getXMLDecodedString(str);
		}
		this.strings = strings;
	}

	/**
	 * Copies both arrays so that edits on either document do not reach the other. extensions,
	 * isJson and isComplexEntity are not copied.
	 */
	public ParserDocument(ParserDocument document) {
		if (document == null)
			throw new IllegalArgumentException(
					"Argument 'document' must not be null.");
		this.routes = document.routes.clone();
		this.strings = document.strings.clone();
	}

	@Override
	public ParserDocument clone() throws CloneNotSupportedException {
		// Passes cloned arrays because the array constructor keeps the arrays it is given.
		return new ParserDocument(this.routes.clone(), this.strings.clone());
	}

	@Override
	public String getElementName() {
		// routes[0] is the opening id of this document's own element.
		return nameMap.get(routes[0]);
	}

	private String getFunctionName() {
		// routes[1] is the entry right after the root's opening id, which is the first child's
		// opening id or a marker.
		return nameMap.get(routes[1]);
	}

	@Override
	public String getValue(String... route) {
		if (route == null)
			throw new IllegalArgumentException(
					"Argument 'route' must not be null.");
		// For getValue("a", "b") the search route is [element, "a", "b", "'"], so it ends at a
		// text-value marker under b.
		String[] eRoute = new String[route.length + 2];
		System.arraycopy(route, 0, eRoute, 1, route.length);
		eRoute[0] = getElementName();
		eRoute[route.length + 1] = VALUE_STRING;

		// resultCount 1 stops the scan at the first match. The element has no value when nothing
		// matches, and null is returned.
		List<Integer> stringsIds = getStringPositions(eRoute, 1, false, false);
		return stringsIds.isEmpty() ? null : getXMLDecodedString(strings[stringsIds.get(0)]);
	}
	
	@Override
	public String getFunctionImportComplexPropertyValue(String... route) {
		if (route == null)
			throw new IllegalArgumentException(
					"Argument 'route' must not be null.");
		String[] eRoute = new String[route.length + 3];
		System.arraycopy(route, 0, eRoute, 2, route.length);
		// Starts at ROOT_DOCUMENT_NAME and the name of the first child instead of this element's
		// name, so the route is resolved under that child.
		eRoute[0] = ROOT_DOCUMENT_NAME;
		eRoute[1] = getFunctionName();
		eRoute[route.length + 2] = VALUE_STRING;

		List<Integer> stringsIds = getStringPositions(eRoute, 1, false, false);
		return stringsIds.isEmpty() ? null : getXMLDecodedString(strings[stringsIds.get(0)]);
	}
	
	@Override
	public List<String> getValues(String... route) {
		if (route == null)
			throw new IllegalArgumentException(
					"Argument 'route' must not be null.");
		String[] eRoute = new String[route.length + 2];
		System.arraycopy(route, 0, eRoute, 1, route.length);
		eRoute[0] = getElementName();
		eRoute[route.length + 1] = VALUE_STRING;

		// A resultCount of -1 never equals the result size, so every matching value is collected
		// in document order.
		List<Integer> stringsIds = getStringPositions(eRoute, -1, false, false);
		List<String> strs = new ArrayList<String>();
		for (int strId : stringsIds) {
			strs.add(getXMLDecodedString(strings[strId]));
		}
		return strs;
	}

	public String getExtension(String name) {
		// Returns null both when the key is absent and when no extension was ever stored.
		return extensions == null ? null : extensions.get(name);
	}

	public void putExtension(String name, String value) {
		if (extensions == null)
			extensions = new HashMap<String, String>();
		extensions.put(name, value);
	}

	public void removeExtension(String name) {
		if (extensions != null)
			extensions.remove(name);
	}

	@Override
	public String getAttribute(String... route) {
		if (route == null)
			throw new IllegalArgumentException(
					"Argument 'route' must not be null.");
		String[] eRoute = new String[route.length + 2];
		System.arraycopy(route, 0, eRoute, 1, route.length);
		eRoute[0] = getElementName();
		eRoute[route.length + 1] = ATTRIBUTE_STRING;

		List<Integer> stringsNames = getStringPositions(eRoute, 1, false, false);
		// Attribute strings are returned as stored, without the decoding step that the value
		// getters apply.
		return stringsNames.isEmpty() ? null : strings[stringsNames.get(0)];
	}

	@Override
	public List<String> getAttributes(String... route) {
		if (route == null)
			throw new IllegalArgumentException(
					"Argument 'route' must not be null.");
		List<String> attributes;
		// An empty route returns the attributes directly under this element, through the wildcard
		// search in getChildAttributes.
		if (route.length == 0) {
			attributes = getChildAttributes();
		} else {
			String[] eRoute = new String[route.length + 2];
			System.arraycopy(route, 0, eRoute, 1, route.length);
			eRoute[0] = getElementName();
			eRoute[route.length + 1] = ATTRIBUTE_STRING;

			// With resultCount 1 this branch yields at most one attribute.
			List<Integer> stringsIds = getStringPositions(eRoute, 1, false, false);
			attributes = new ArrayList<String>();
			for (int strId : stringsIds) {
				attributes.add(strings[strId]);
			}
		}
		return attributes;
	}

	@Override
	public Map<String, String> getChildAttributeMap(String... route) {
		if (route == null)
			throw new IllegalArgumentException(
					"Argument 'route' must not be null.");
		String[] eRoute = new String[route.length + 3];
		System.arraycopy(route, 0, eRoute, 1, route.length);
		eRoute[0] = getElementName();
		// The search route is [element, ...route, "\\", "\""]. It matches an attribute of any name
		// directly under the addressed element.
		eRoute[route.length + 1] = ANY_STRING;
		eRoute[route.length + 2] = ATTRIBUTE_STRING;
		// getFieldIds set makes each hit two entries: the attribute's name id, then its strings
		// index.
		List<Integer> stringsIds = getStringPositions(eRoute, -1, true, false);
		Map<String, String> fields = new LinkedHashMap<String, String>();
		int size = stringsIds.size();
		for (int i = 0; i < size; i++) {
			// Reads one pair per iteration, so i advances twice. For [7, 0, 9, 1] the result is
			// {name7: strings[0], name9: strings[1]}.
			int nameId = stringsIds.get(i++);
			int stringId = stringsIds.get(i);
			// LinkedHashMap keeps document order; a repeated attribute name keeps the later value.
			fields.put(nameMap.get(nameId), strings[stringId]);
		}
		return fields;
	}

	@Override
	public List<String> getChildAttributes(String... route) {
		if (route == null)
			throw new IllegalArgumentException(
					"Argument 'route' must not be null.");
		String[] eRoute = new String[route.length + 3];
		System.arraycopy(route, 0, eRoute, 1, route.length);
		eRoute[0] = getElementName();
		eRoute[route.length + 1] = ANY_STRING;
		eRoute[route.length + 2] = ATTRIBUTE_STRING;

		List<Integer> stringsIds = getStringPositions(eRoute, -1, false, false);
		List<String> fields = new ArrayList<String>();
		for (int fieldId : stringsIds) {
			fields.add(strings[fieldId]);
		}
		return fields;
	}

	@Override
	public ParserDocument getDocument(String... route) {
		// An empty route returns this document itself, not a copy.
		ParserDocument document = this;
		if (route == null)
			throw new IllegalArgumentException(
					"Argument 'route' must not be null.");
		if (route.length != 0) {
			String[] eRoute = new String[route.length + 1];
			eRoute[0] = getElementName();
			System.arraycopy(route, 0, eRoute, 1, route.length);
			// getOnlyValues true drops matches whose next entry is marker 2, so an attribute is
			// never returned as a document.
			List<int[]> documentsPositions = getDocumentPositions(eRoute, 1,
					false, true);
			if (documentsPositions.isEmpty()) {
				document = null;
			} else {
				int[] documentPositions = documentsPositions.get(0);
				// The range of strings is inclusive. An element without markers has stringEnd one
				// below stringStart, which gives an empty array.
				String[] newValues = new String[documentPositions[3]
						- documentPositions[2] + 1];
				System.arraycopy(strings, documentPositions[2], newValues, 0,
						newValues.length);
				int i = 0;
				for (String str : newValues) {
					newValues[i++] = getXMLDecodedString(str);
				}
				int[] newRoutes = new int[documentPositions[1]
						- documentPositions[0] + 1];
				System.arraycopy(routes, documentPositions[0], newRoutes, 0,
						newRoutes.length);
				// The child gets its own copies of the slices, so changing it does not change this
				// document.
				document = new ParserDocument(newRoutes, newValues);
			}
		}
		return document;
	}

	@Override
	public List<IParserDocument> getChildDocuments(String... route) {
		if (route == null)
			throw new IllegalArgumentException(
					"Argument 'route' must not be null.");
		String[] eRoute = new String[route.length + 2];
		eRoute[0] = getElementName();
		System.arraycopy(route, 0, eRoute, 1, route.length);
		// A wildcard as the final step matches every direct child of the addressed element.
		eRoute[route.length + 1] = ANY_STRING;
		List<int[]> documentsPositions = getDocumentPositions(eRoute, -1,
				false, true);
		List<IParserDocument> documents = new ArrayList<IParserDocument>();
		for (int[] documentPositions : documentsPositions) {
			String[] newValues = new String[documentPositions[3]
					- documentPositions[2] + 1];
			System.arraycopy(strings, documentPositions[2], newValues, 0,
					newValues.length);
			int i = 0;
			for (String str : newValues) {
				newValues[i++] = getXMLDecodedString(str);
			}
			int[] newRoutes = new int[documentPositions[1]
					- documentPositions[0] + 1];
			System.arraycopy(routes, documentPositions[0], newRoutes, 0,
					newRoutes.length);
			documents.add(new ParserDocument(newRoutes, newValues));
		}
		return documents;
	}

	@Override
	public List<IParserDocument> getChildDocumentsWithAttribute(
			String fieldName, String fieldValue, String... route) {
		return getChildDocumentsWithAttribute(fieldName, fieldValue, false,
				route);
	}

	@Override
	public List<IParserDocument> getChildDocumentsWithAttribute(
			String fieldName, String fieldValue, boolean nullable,
			String... route) {
		if (route == null)
			throw new IllegalArgumentException(
					"Argument 'route' must not be null.");
		if (fieldName == null)
			throw new IllegalArgumentException(
					"Argument 'fieldName' must not be null.");
		if (fieldValue == null)
			throw new IllegalArgumentException(
					"Argument 'fieldValue' must not be null.");
		// Builds a fresh list of children and then filters that list in place.
		List<IParserDocument> childDocs = getChildDocuments(route);
		int size = childDocs.size();
		for (int i = 0; i < size; i++) {
			IParserDocument doc = childDocs.get(i);
			String value = doc.getAttribute(fieldName);
			// A child stays when its attribute equals fieldValue. With nullable set, a child that
			// lacks the attribute stays as well.
			if (!fieldValue.equals(value)
					&& !(nullable && value == null)) {
				// Stepping i back and shrinking size keeps the loop on the element that shifted
				// into slot i after the removal.
				childDocs.remove(i--);
				size--;
			}
		}
		return childDocs;
	}

	@Override
	public List<IParserDocument> getDocuments(String... route) {
		if (route == null)
			throw new IllegalArgumentException(
					"Argument 'route' must not be null.");
		List<IParserDocument> documents;
		if (route.length == 0) {
			// An empty route returns the direct children, the same as getChildDocuments().
			documents = getChildDocuments();
		} else {
			String[] eRoute = new String[route.length + 1];
			eRoute[0] = getElementName();
			System.arraycopy(route, 0, eRoute, 1, route.length);
			// Unlike getDocument and getChildDocuments, these copies do not pass their strings
			// through getXMLDecodedString.
			List<int[]> documentsPositions = getDocumentPositions(eRoute, -1,
					false, true);
			documents = new ArrayList<IParserDocument>();
			for (int[] documentPositions : documentsPositions) {
				String[] newValues = new String[documentPositions[3]
						- documentPositions[2] + 1];
				System.arraycopy(strings, documentPositions[2], newValues, 0,
						newValues.length);
				int[] newRoutes = new int[documentPositions[1]
						- documentPositions[0] + 1];
				System.arraycopy(routes, documentPositions[0], newRoutes, 0,
						newRoutes.length);
				documents.add(new ParserDocument(newRoutes, newValues));
			}
		}
		return documents;
	}

	@Override
	public List<IParserDocument> getDocumentsWithAttribute(String fieldName,
			String fieldValue, String... route) {
		return getDocumentsWithAttribute(fieldName, fieldValue, false, route);
	}

	@Override
	public List<IParserDocument> getDocumentsWithAttribute(String fieldName,
			String fieldValue, boolean nullable, String... route) {
		if (route == null)
			throw new IllegalArgumentException(
					"Argument 'route' must not be null.");
		if (fieldName == null)
			throw new IllegalArgumentException(
					"Argument 'fieldName' must not be null.");
		if (fieldValue == null)
			throw new IllegalArgumentException(
					"Argument 'fieldValue' must not be null.");
		List<IParserDocument> childDocs = getDocuments(route);
		int size = childDocs.size();
		for (int i = 0; i < size; i++) {
			IParserDocument doc = childDocs.get(i);
			String value = doc.getAttribute(fieldName);
			if (!fieldValue.equals(value)
					&& !(nullable && value == null)) {
				childDocs.remove(i--);
				size--;
			}
		}
		return childDocs;
	}

	@Override
	public IParserDocument getDocumentWithAttribute(String fieldName,
			String fieldValue, String... route) {
		return getDocumentWithAttribute(fieldName, fieldValue, false, route);
	}

	@Override
	public IParserDocument getDocumentWithAttribute(String fieldName,
			String fieldValue, boolean nullable, String... route) {
		if (route == null)
			throw new IllegalArgumentException(
					"Argument 'route' must not be null.");
		if (fieldName == null)
			throw new IllegalArgumentException(
					"Argument 'fieldName' must not be null.");
		if (fieldValue == null)
			throw new IllegalArgumentException(
					"Argument 'fieldValue' must not be null.");
		List<IParserDocument> documents = getDocumentsWithAttribute(fieldName,
				fieldValue, nullable, route);
		// Returns the first child that survives the filter, or null when none does.
		return documents.isEmpty() ? null : documents.get(0);
	}

	@Override
	public void setElementName(String name, String... route) {
		if (name == null)
			throw new IllegalArgumentException(
					"Argument 'name' must not be null.");
		if (route == null)
			throw new IllegalArgumentException(
					"Argument 'route' must not be null.");
		String[] eRoute = new String[route.length + 1];
		eRoute[0] = getElementName();
		System.arraycopy(route, 0, eRoute, 1, route.length);
		// Only the first matching element is renamed. When nothing matches, the name is not added
		// to nameMap.
		List<int[]> documentsPositions = getDocumentPositions(eRoute, 1, false,
				true);
		if (!documentsPositions.isEmpty()) {
			int nameId = getNameId(name, false, true);
			int[] documentPositions = documentsPositions.get(0);
			// Both the opening and the closing entry must change, or the search loops would no
			// longer pair them.
			routes[documentPositions[0]] = nameId;
			routes[documentPositions[1]] = nameId * -1;
		}
	}

	public void setValue(String value, String... route)
			throws IllegalArgumentException {

		if (route == null)
			throw new IllegalArgumentException(
					"Argument 'route' must not be null.");

		String[] eRoute = new String[route.length + 2];
		System.arraycopy(route, 0, eRoute, 1, route.length);
		eRoute[0] = getElementName();
		eRoute[route.length + 1] = VALUE_STRING;
		// setString only overwrites a value that already exists, so a missing path is left
		// unchanged; putValue creates it.
		setString(value, eRoute);
	}

	
	@Override
	public boolean removeAttribute(String... route) {
		if (route == null)
			throw new IllegalArgumentException(
					"Argument 'route' must not be null.");
		// No marker is appended, so the whole attribute triple (name, 2, negated name) is matched
		// and removed together with its string.
		String[] eRoute = new String[route.length + 1];
		System.arraycopy(route, 0, eRoute, 1, route.length);
		eRoute[0] = getElementName();
		return removeString(eRoute);
	}

	@Override
	public boolean removeAttributes(String... route) {
		if (route == null)
			throw new IllegalArgumentException(
					"Argument 'route' must not be null.");
		String[] eRoute = new String[route.length + 1];
		System.arraycopy(route, 0, eRoute, 1, route.length);
		eRoute[0] = getElementName();
		return removeStrings(eRoute);
	}

	protected boolean removeStrings(String... route) {
		boolean removed = false;
		// getOnlyValues false lets attributes match as well as elements.
		List<int[]> documentsPositions = getDocumentPositions(route, -1, false,
				false);
		if (!documentsPositions.isEmpty()) {
			int routePosChange = 0;
			int valuePosChange = 0;
			for (int[] documentPositions : documentsPositions) {
				int documentStart = documentPositions[0];
				int documentEnd = documentPositions[1];
				int stringsStart = documentPositions[2];
				int stringsEnd = documentPositions[3];
				// Each earlier removal shifts later positions left. For example, after a 3-entry
				// match is removed, the next match's start is used with an offset of -3.
				removeRoutesPositions(documentStart + routePosChange,
						documentEnd + routePosChange);
				routePosChange -= documentEnd - documentStart + 1;
				removeStringsPositions(stringsStart + valuePosChange,
						stringsEnd + valuePosChange);
				valuePosChange -= stringsEnd - stringsStart + 1;
			}
			removed = true;
		}
		return removed;
	}

	protected boolean removeString(String... route) {
		boolean removed = false;
		List<int[]> documentsPositions = getDocumentPositions(route, 1, false,
				false);
		if (!documentsPositions.isEmpty()) {
			int[] documentPositions = documentsPositions.get(0);
			// Only the first match is removed. The route and string ranges are inclusive.
			removeRoutesPositions(documentPositions[0], documentPositions[1]);
			removeStringsPositions(documentPositions[2], documentPositions[3]);
			removed = true;
		}
		return removed;
	}

	public void setAttribute(String value, String... route)
			throws IllegalArgumentException {
		if (route == null)
			throw new IllegalArgumentException(
					"Argument 'route' must not be null.");
		String[] eRoute = new String[route.length + 2];
		System.arraycopy(route, 0, eRoute, 1, route.length);
		eRoute[0] = getElementName();
		eRoute[route.length + 1] = ATTRIBUTE_STRING;
		setString(value, eRoute);
	}

	@Override
	public void setValues(List<String> values, String... route)
			throws IllegalArgumentException {
		if (values == null)
			throw new IllegalArgumentException(
					"Argument 'values' must not be null.");
		if (route == null)
			throw new IllegalArgumentException(
					"Argument 'route' must not be null.");
		String[] eRoute = new String[route.length + 2];
		System.arraycopy(route, 0, eRoute, 1, route.length);
		eRoute[0] = getElementName();
		eRoute[route.length + 1] = VALUE_STRING;

		setStrings(values, eRoute);
	}

	@Override
	public void setAttributes(List<String> values, String... route)
			throws IllegalArgumentException {
		if (values == null)
			throw new IllegalArgumentException(
					"Argument 'values' must not be null.");
		if (route == null)
			throw new IllegalArgumentException(
					"Argument 'route' must not be null.");
		String[] eRoute = new String[route.length + 2];
		System.arraycopy(route, 0, eRoute, 1, route.length);
		eRoute[0] = getElementName();
		eRoute[route.length + 1] = ATTRIBUTE_STRING;

		setStrings(values, eRoute);
	}

	protected void setString(String value, String... route) {
		List<Integer> stringsIds = getStringPositions(route, 1, false, false);
		if (!stringsIds.isEmpty()) {
			// A null value is stored as an empty string, so the arrays never hold null. Without a
			// match nothing changes.
			strings[stringsIds.get(0)] = value == null ? "" : value;
		}
	}

	protected void setStrings(List<String> values, String... route) {
		List<Integer> stringsIds = getStringPositions(route, -1, false, false);
		int i = 0;
		int size = values.size();
		for (int strId : stringsIds) {
			// Values are paired with matches in document order and the loop stops at the shorter
			// list. Extra values are ignored and extra matches keep their old strings.
			if (i == size)
				break;
			String value = values.get(i++);
			strings[strId] = value == null ? "" : value;
		}
	}

	@Override
	public boolean removeDocument(String... route)
			throws IllegalArgumentException {
		if (route == null)
			throw new IllegalArgumentException(
					"Argument 'route' must not be null.");
		// A null document makes setDocument remove the first match instead of replacing it.
		return setDocument(null, route);
	}

	public boolean setDocument(IParserDocument document, String... route)
			throws IllegalArgumentException {
		boolean removed = false;
		if (document != null && !(document instanceof ParserDocument))
			throw new IllegalArgumentException("Argument 'document' must be an "
					+ ParserDocument.class.getSimpleName() + " object.");
		ParserDocument sDocument = (ParserDocument) document;
		if (route == null)
			throw new IllegalArgumentException(
					"Argument 'route' must not be null.");
		String[] eRoute = new String[route.length + 1];
		eRoute[0] = getElementName();
		System.arraycopy(route, 0, eRoute, 1, route.length);
		// All matches are collected, but only the first one is removed or replaced.
		List<int[]> documentsPositions = getDocumentPositions(eRoute, -1,
				false, true);
		if (!documentsPositions.isEmpty()) {
			int[] documentPositions = documentsPositions.get(0);
			if (sDocument == null) {
				removeRoutesPositions(documentPositions[0],
						documentPositions[1]);
				removeStringsPositions(documentPositions[2],
						documentPositions[3]);
				removed = true;
			} else {
				// The replacement's entries are copied into a new array, so routes and strings
				// stay separate from the given document's arrays.
				replaceRoutesPositions(documentPositions[0],
						documentPositions[1], sDocument.routes);
				replaceStringsPositions(documentPositions[2],
						documentPositions[3], sDocument.strings);
				removed = true;
			}
		}
		return removed;
	}

	@Override
	public void setDocuments(List<IParserDocument> documents, String... route)
			throws IllegalArgumentException {
		if (documents == null)
			throw new IllegalArgumentException(
					"Argument 'documents' must not be null.");
		if (route == null)
			throw new IllegalArgumentException(
					"Argument 'route' must not be null.");
		int i = 0;
		int size = documents.size();
		String[] eRoute = new String[route.length + 1];
		eRoute[0] = getElementName();
		System.arraycopy(route, 0, eRoute, 1, route.length);
		List<int[]> documentsPositions = getDocumentPositions(eRoute, -1,
				false, true);
		// These snapshots let the loop put back both arrays if a later list entry turns out not to
		// be a ParserDocument.
		int[] oldRoutes = this.routes.clone();
		String[] oldStrings = this.strings.clone();
		int routePosChange = 0;
		int valuePosChange = 0;

		for (int[] documentPositions : documentsPositions) {
			// Documents are paired with matches in order. Surplus documents are ignored and
			// surplus matches are left as they were.
			if (i == size)
				break;
			IParserDocument nDocument = documents.get(i++);
			int documentStart = documentPositions[0];
			int documentEnd = documentPositions[1];
			int stringsStart = documentPositions[2];
			int stringsEnd = documentPositions[3];
			// A null entry removes its match. Later positions then shift left by the removed
			// lengths.
			if (nDocument == null) {
				removeRoutesPositions(documentStart + routePosChange,
						documentEnd + routePosChange);
				routePosChange -= documentEnd - documentStart + 1;
				removeStringsPositions(stringsStart + valuePosChange,
						stringsEnd + valuePosChange);
				valuePosChange -= stringsEnd - stringsStart + 1;
			} else {
				if (!(nDocument instanceof ParserDocument)) {
					this.routes = oldRoutes;
					this.strings = oldStrings;
					throw new IllegalArgumentException(
							"Argument 'documents' must contain only "
									+ ParserDocument.class.getSimpleName()
									+ " objects.");
				}
				ParserDocument document = (ParserDocument) nDocument;
				// The replace helpers return the change in length (new length minus old length),
				// which becomes the offset for later matches. For example, swapping 4 entries for
				// 6 gives +2.
				routePosChange += replaceRoutesPositions(documentStart
						+ routePosChange, documentEnd + routePosChange,
						document.routes);
				valuePosChange += replaceStringsPositions(stringsStart
						+ valuePosChange, stringsEnd + valuePosChange,
						document.strings);
			}
		}
	}

	@Override
	public void putValue(String value, String... route)
			throws IllegalArgumentException {
		if (value == null)
			throw new IllegalArgumentException(
					"Argument 'value' must not be null.");
		if (route == null)
			throw new IllegalArgumentException(
					"Argument 'route' must not be null.");
		String[] eRoute = new String[route.length + 2];
		eRoute[0] = getElementName();
		System.arraycopy(route, 0, eRoute, 1, route.length);
		eRoute[route.length + 1] = VALUE_STRING;

		// getMaxRouteCount true appends the index of the deepest route step matched, so the list
		// always has at least one entry.
		List<Integer> stringsIds = getStringPositions(eRoute, -1, false, true);
		int size = stringsIds.size();
		// More than one entry means at least one value exists. Every existing value is
		// overwritten; the loop leaves out the trailing depth entry.
		if (size > 1) {
			for (int i = 0; i < size - 1; i++) {
				strings[stringsIds.get(i)] = value;
			}
		} else {
			// The route is rebuilt without the marker, since putString adds the marker itself.
			eRoute = new String[route.length + 1];
			eRoute[0] = getElementName();
			System.arraycopy(route, 0, eRoute, 1, route.length);
			// The depth plus one is how many leading steps exist. For [element, "a", "b"] where
			// only element and a exist, the depth is 1, so 2 steps exist and b is created.
			putString(VALUE_ID, value, stringsIds.get(0) + 1, eRoute);
		}
	}

	@Override
	public void putAttribute(String value, String... route)
			throws IllegalArgumentException {
		if (value == null)
			throw new IllegalArgumentException(
					"Argument 'value' must not be null.");
		if (route == null)
			throw new IllegalArgumentException(
					"Argument 'route' must not be null.");
		String[] eRoute = new String[route.length + 2];
		eRoute[0] = getElementName();
		System.arraycopy(route, 0, eRoute, 1, route.length);
		eRoute[route.length + 1] = ATTRIBUTE_STRING;

		List<Integer> stringsIds = getStringPositions(eRoute, -1, false, true);
		int size = stringsIds.size();
		if (size > 1) {
			for (int i = 0; i < size - 1; i++) {
				strings[stringsIds.get(i)] = value;
			}
		} else {
			eRoute = new String[route.length + 1];
			eRoute[0] = getElementName();
			System.arraycopy(route, 0, eRoute, 1, route.length);
			putString(ATTRIBUTE_ID, value, stringsIds.get(0) + 1, eRoute);
		}
	}

	/**
	 * Creates the missing tail of route under every element that matches its first existLength
	 * steps. The new names are nested in order with the marker at the centre, and one string is
	 * inserted for each copy.
	 */
	protected void putString(int markerId, String value, int existLength,
			String... route) {
		int i;
		int size = route.length;
		String[] existRoute = new String[existLength];
		System.arraycopy(route, 0, existRoute, 0, existLength);
		// Each matching element receives its own copy of the new entries.
		List<int[]> documentsPositions = getDocumentPositions(existRoute, -1,
				false, true);
		int notExistLength = size - existLength;
		// For two missing names a and b the layout is [a, b, marker, -b, -a], which has 2 × 2 + 1
		// entries.
		int[] subRoutes = new int[notExistLength * 2 + 1];
		for (i = 0; i < notExistLength; i++) {
			subRoutes[i] = getNameId(route[existLength + i], false, true);
			subRoutes[subRoutes.length - i - 1] = subRoutes[i] * -1;
		}
		// After the loop, i equals notExistLength, which is the centre slot between the opening
		// and closing halves.
		subRoutes[i] = markerId;
		int subRoutesLength = subRoutes.length;
		int routePosChange = 0;
		int valuePosChange = 0;
		for (int[] documentPositions : documentsPositions) {
			int totalStart = documentPositions[0];
			int totalEnd = documentPositions[1];
			// The offset inside the element where its attribute triples end, so the new child goes
			// after the attributes.
			int start = getAttributesEndPosition(routes, totalStart
					+ routePosChange, totalEnd + routePosChange);
			insertRoutesPositions(totalStart + start + routePosChange, subRoutes);
			// Positions come from the scan done before any insertion, so every earlier insertion
			// moves later elements right by the inserted length.
			routePosChange += subRoutesLength;
			// Each attribute triple takes 3 route entries, so start / 3 is the number of attribute
			// strings to pass. For two attributes start is 7, and the string lands 2 past the
			// element's first string.
			insertStringsPositions(documentPositions[2] + start / 3
					+ valuePosChange, new String[] { value });
			valuePosChange += 1;
		}
	}

	@Override
	public void putDocument(IParserDocument document, String... route)
			throws IllegalArgumentException {
		if (document == null)
			throw new IllegalArgumentException(
					"Argument 'document' must not be null.");
		if (document != null && !(document instanceof ParserDocument))
			throw new IllegalArgumentException("Argument 'document' must be an "
					+ ParserDocument.class.getSimpleName() + " object.");
		ParserDocument sDocument = (ParserDocument) document;
		if (route == null)
			throw new IllegalArgumentException(
					"Argument 'route' must not be null.");
		int i;
		int size = route.length;
		String[] eRoute = new String[size + 1];
		eRoute[0] = getElementName();
		System.arraycopy(route, 0, eRoute, 1, route.length);
		// Also returns the depth of the deepest matched step as the last entry.
		List<int[]> documentsPositions = getDocumentPositions(eRoute, -1, true,
				true);
		int listSize = documentsPositions.size();
		int existLength;
		// More than one entry means the whole route exists. The trailing depth entry is dropped,
		// and the document goes into every match.
		if (listSize > 1) {
			existLength = eRoute.length;
			documentsPositions.remove(listSize - 1);
		} else {
			// Only the depth entry came back. The search is redone for the steps that exist, which
			// are the first depth + 1 names.
			existLength = documentsPositions.get(0)[0] + 1;
			String[] neRoute = new String[existLength];
			System.arraycopy(eRoute, 0, neRoute, 0, existLength);
			documentsPositions = getDocumentPositions(neRoute, -1, false, true);
		}
		// Counts the route steps still missing. It is 0 when the whole route exists, and then
		// subRoutes becomes just the document's routes.
		int notExistLength = size - existLength + 1;
		int subRoutesLength = notExistLength * 2;
		int[] subRoutes = new int[subRoutesLength];
		for (i = 0; i < notExistLength; i++) {
			subRoutes[i] = getNameId(eRoute[existLength + i], false, true);
			subRoutes[subRoutes.length - i - 1] = subRoutes[i] * -1;
		}
		// Places the inserted document's routes in the middle of the new opening and closing
		// names. For a missing x this gives [x, ...document, -x].
		subRoutes = insertRoutePositions(subRoutes, i, sDocument.routes);
		subRoutesLength = subRoutes.length;
		int subStringsLength = sDocument.strings.length;
		int routePosChange = 0;
		int valuePosChange = 0;
		for (int[] documentPositions : documentsPositions) {
			int totalStart = documentPositions[0];
			int totalEnd = documentPositions[1];
			int start = getAttributesEndPosition(routes, totalStart
					+ routePosChange, totalEnd + routePosChange);
			insertRoutesPositions(totalStart + start + routePosChange, subRoutes);
			routePosChange += subRoutesLength;
			// The document's strings go after the target element's attribute strings, as in
			// putString.
			insertStringsPositions(documentPositions[2] + start / 3
					+ valuePosChange, sDocument.strings);
			valuePosChange += subStringsLength;
		}
	}

	/**
	 * Removes route positions and their basic attributes.
	 * 
	 * @param start
	 *            is the start position of route positions.
	 * @param end
	 *            is the end position of route positions.
	 */
	protected void removeRoutesPositions(int start, int end) {
		routes = removeRoutesPositions(routes, start, end);
	}

	/**
	 * Removes route positions and their basic attributes from route positions.
	 * 
	 * @param routes
	 *            is the route positions.
	 * @param start
	 *            is the start position of route positions.
	 * @param end
	 *            is the end position of route positions.
	 * @return removed route positions
	 */
	protected int[] removeRoutesPositions(int[] routes, int start, int end) {
		// end is inclusive. Removing 2..4 from an array of 8 entries leaves 5: entries 0..1
		// followed by entries 5..7.
		int newEnd = end + 1;
		int newLength = routes.length - (newEnd - start);
		int[] newRoutes = new int[newLength];
		System.arraycopy(routes, 0, newRoutes, 0, start);
		System.arraycopy(routes, newEnd, newRoutes, start, routes.length
				- newEnd);
		return newRoutes;
	}

	/**
	 * Removes strings from positions.
	 * 
	 * @param start
	 *            is the start position of strings.
	 * @param end
	 *            is the end position of strings.
	 */
	protected void removeStringsPositions(int start, int end) {
		strings = removeStringsPositions(strings, start, end);
	}

	/**
	 * Removes values from values positions.
	 * 
	 * @param strings
	 *            is the value positions.
	 * @param start
	 *            is the start position of values.
	 * @param end
	 *            is the end position of values.
	 * @return removed values
	 */
	protected String[] removeStringsPositions(String[] strings, int start,
			int end) {
		int newEnd = end + 1;
		int newLength = strings.length - (newEnd - start);
		String[] newStrings = new String[newLength];
		System.arraycopy(strings, 0, newStrings, 0, start);
		System.arraycopy(strings, newEnd, newStrings, start, strings.length
				- newEnd);
		return newStrings;
	}

	/**
	 * Replaces route positions and their basic attributes.
	 * 
	 * @param start
	 *            is the start position of route positions.
	 * @param end
	 *            is the end position of route positions.
	 * @return the changed length of routes
	 */
	protected int replaceRoutesPositions(int start, int end, int[] nRoutes) {
		int[] newRoutes = replaceRoutesPositions(routes, start, end, nRoutes);
		// Returns the length change so that callers changing several ranges can shift the later
		// ones.
		int ret = newRoutes.length - routes.length;
		routes = newRoutes;
		return ret;
	}

	/**
	 * Replaces route positions and their basic attributes from route positions.
	 * 
	 * @param routes
	 *            is the route positions.
	 * @param start
	 *            is the start position of route positions.
	 * @param end
	 *            is the end position of route positions.
	 * @return replaced route positions
	 */
	protected int[] replaceRoutesPositions(int[] routes, int start, int end,
			int[] nRoutes) {
		int newEnd = end + 1;
		// The inclusive range start..end is replaced by all of nRoutes, so the array grows or
		// shrinks by their difference.
		int newLength = routes.length - (newEnd - start) + nRoutes.length;
		int[] newRoutes = new int[newLength];
		System.arraycopy(routes, 0, newRoutes, 0, start);
		System.arraycopy(nRoutes, 0, newRoutes, start, nRoutes.length);
		System.arraycopy(routes, newEnd, newRoutes, start + nRoutes.length,
				routes.length - newEnd);
		return newRoutes;
	}

	/**
	 * Replaces string from value positions.
	 * 
	 * @param start
	 *            is the start position of string positions.
	 * @param end
	 *            is the end position of string positions.
	 * @return the changed length of strings
	 * @see ParserDocument#replaceStringsPositions(String[], int, int, String[])
	 */
	protected int replaceStringsPositions(int start, int end, String[] nStrings) {
		String[] newStrings = replaceStringsPositions(strings, start, end,
				nStrings);
		int ret = newStrings.length - strings.length;
		strings = newStrings;
		return ret;
	}

	/**
	 * Replaces values from values positions.
	 * 
	 * @param strings
	 *            is the string positions.
	 * @param start
	 *            is the start position of strings.
	 * @param end
	 *            is the end position of strings.
	 * @return replaced string
	 */
	protected String[] replaceStringsPositions(String[] strings, int start,
			int end, String[] nStrings) {
		int newEnd = end + 1;
		int newLength = strings.length - (newEnd - start) + nStrings.length;
		String[] newStrings = new String[newLength];
		System.arraycopy(strings, 0, newStrings, 0, start);
		System.arraycopy(nStrings, 0, newStrings, start, nStrings.length);
		System.arraycopy(strings, newEnd, newStrings, start + nStrings.length,
				strings.length - newEnd);
		return newStrings;
	}

	/**
	 * Inserts route positions and their basic attributes.
	 * 
	 * @param start
	 *            is the start position of route positions.
	 * @param iRoutes
	 *            is the route positions to be inserted.
	 */
	protected void insertRoutesPositions(int start, int[] iRoutes) {
		routes = insertRoutePositions(routes, start, iRoutes);
	}

	/**
	 * Inserts route positions and their basic attributes into route positions.
	 * 
	 * @param routes
	 *            is the route positions.
	 * @param start
	 *            is the start position of route positions.
	 * @param iRoutes
	 *            is the route positions to be inserted.
	 * @return inserted route positions
	 */
	protected int[] insertRoutePositions(int[] routes, int start, int[] iRoutes) {
		// Nothing is removed: iRoutes goes in before the entry at start, which moves up with
		// everything after it.
		int newEnd = start;
		int newLength = routes.length + iRoutes.length;
		int[] newRoutes = new int[newLength];
		System.arraycopy(routes, 0, newRoutes, 0, start);
		System.arraycopy(iRoutes, 0, newRoutes, start, iRoutes.length);
		System.arraycopy(routes, newEnd, newRoutes, newEnd + iRoutes.length,
				routes.length - newEnd);
		return newRoutes;
	}

	/**
	 * Inserts value to value positions.
	 * 
	 * @param start
	 *            is the start position of values.
	 * @param iValues
	 *            is the values to be inserted.
	 */
	protected void insertStringsPositions(int start, String[] iValues) {
		strings = insertStringsPositions(strings, start, iValues);
	}

	/**
	 * Inserts values into values positions.
	 * 
	 * @param values
	 *            is the value positions.
	 * @param start
	 *            is the start position of values.
	 * @param iValues
	 *            is the values to be inserted.
	 * @return inserted values
	 */
	protected String[] insertStringsPositions(String[] values, int start,
			String[] iValues) {
		int newEnd = start;
		int newLength = values.length + iValues.length;
		String[] newValues = new String[newLength];
		System.arraycopy(values, 0, newValues, 0, start);
		System.arraycopy(iValues, 0, newValues, start, iValues.length);
		System.arraycopy(values, newEnd, newValues, newEnd + iValues.length,
				values.length - newEnd);
		return newValues;
	}

	/**
	 * It (search and) gets attribute position of routes array.
	 * 
	 * @param routes
	 *            is the routes positions.
	 * @param start
	 *            is the start position of routes.
	 * @param end
	 *            is the end position of routes.
	 * @return attribute position
	 */
	protected int getAttributesEndPosition(int[] routes, int start, int end) {
		// Counts 1 for the opening entry and 3 for each leading attribute triple. The count stops
		// at the first marker 1 or at the first element opening after one has been seen. A result
		// of 1 + 3n means n attributes, which is why callers divide it by 3.
		int pos = 1;
		boolean started = false;
		for (int i = start + 1; i < end; i++) {
			int routeId = routes[i];
			if (ATTRIBUTE_ID == routeId) {
				i += 2;
				pos += 3;
			} else if (VALUE_ID == routeId) {
				return pos;
			} else if (routeId > 0) {
				if (started)
					return pos;
				started = true;
			}
			if (routeId < 0) {
				started = false;
			}
		}
		return pos;
	}

	/**
	 * It searches routes in a document positions to get document start position
	 * and end position in routes and values.
	 * 
	 * @param route
	 *            is the route to be searched.
	 * @param resultCount
	 *            is the (desired) result count.
	 * @return list of document positions.
	 */
	protected List<int[]> getDocumentPositions(String[] route, int resultCount,
			boolean getMaxRouteCount, boolean getOnlyValues) {
		// Each result is {routeStart, routeEnd, stringStart, stringEnd}, all inclusive.
		// resultCount -1 collects every match. With getMaxRouteCount, a final {deepest matched
		// step} is appended.
		List<int[]> result = new ArrayList<int[]>();
		int size = route.length;
		// An empty route covers the whole document, for instance {0, 7, 0, 1} for 8 route entries
		// and 2 strings.
		if (size == 0) {
			int[] thisPositions = new int[] { 0, routes.length - 1, 0,
					strings.length - 1 };
			result.add(thisPositions);
			if (getMaxRouteCount) {
				result.add(new int[] { 0 });
			}
		} else {
			// intRoute[k] holds the id matched first at step k, or 0 for a wildcard. Later
			// siblings at that step must carry the same id.
			int[] intRoute = new int[size];
			int skipCount = 0;
			int maxRoutePos = 0;
			int documentStart = -1;
			int valueStart = -1;
			int valuePos = 0;
			int routePos = 0;
			int nextId = -1;
			int currentRouteZeroId = -1;
			int skipUntil = 0;
			int routesLength = routes.length;
			for (int i = 0; i < routesLength; i++) {
				int routeId = routes[i];
				// While a subtree is being skipped, skipUntil is its closing id. A nested opening
				// with the same name bumps skipCount, so only the matching close ends the skip.
				// Markers inside the skipped subtree still advance valuePos.
				if ((skipUntil != 0 && routeId == skipUntil * -1)) {
					skipCount++;
				} else if ((skipUntil != 0 && routeId != skipUntil)) {
					if (routeId == VALUE_ID || routeId == ATTRIBUTE_ID) {
						valuePos++;
					}
				} else if (skipUntil != 0) {
					if (skipCount > 0) {
						skipCount--;
					} else {
						if (documentStart != -1) {
							// With getOnlyValues set, a match whose next entry is marker 2 is an
							// attribute and is not reported.
							if (getOnlyValues == false
									|| routes[documentStart + 1] != ATTRIBUTE_ID) {
								// valuePos has already counted the match's own markers, so
								// valuePos - 1 is its last string.
								result.add(new int[] { documentStart, i,
										valueStart, valuePos - 1 });
								// The scan returns as soon as resultCount hits are reached, so
								// resultCount 1 yields only the first match.
								if (resultCount == result.size()) {
									if (getMaxRouteCount) {
										result.add(new int[] { maxRoutePos });
									}
									return result;
								}
							}
							documentStart = -1;
							valueStart = -1;
							skipUntil = 0;
						} else {
							skipUntil = 0;
							if (routeId == VALUE_ID || routeId == ATTRIBUTE_ID) {
								valuePos++;
							}
						}
					}
				} else if (routeId == currentRouteZeroId) {
					// The close of the element matched at step 0 ends the search, since nothing
					// after it lies on the route.
					if (routePos == 0) {
						if (getMaxRouteCount) {
							result.add(new int[] { maxRoutePos });
						}
						return result;
					} else {
						// Closing a step's element goes back one step. The next sibling must then
						// carry the id recorded for that step.
						nextId = intRoute[--routePos];
						if (routePos != 0) {
							currentRouteZeroId = intRoute[routePos - 1] * -1;
						} else {
							currentRouteZeroId = -1;
						}
					}
				} else if ((nextId == 0 && routeId > -1) || nextId == routeId
						|| (nextId < 0 && isMatched(nameMap.get(routeId), route[routePos]))) {
					if (maxRoutePos < routePos) {
						maxRoutePos = routePos;
						// The first match at a step fixes its id, except for a wildcard, which
						// stays open as 0.
						intRoute[routePos] = ANY_STRING.equals(route[routePos]) ? 0
								: routeId;
					}
					// At the last step the match's start is remembered and the scan skips to its
					// close, where the range is recorded.
					if (routePos == size - 1) {
						documentStart = i;
						valueStart = valuePos;
						skipUntil = routeId * -1;
					} else {
						currentRouteZeroId = routeId * -1;
						if (++routePos <= maxRoutePos) {
							nextId = intRoute[routePos];
						} else {
							nextId = -1;
						}
					}
				} else if (routeId == VALUE_ID || routeId == ATTRIBUTE_ID) {
					valuePos++;
				} else {
					// A non-matching element is skipped as a whole up to its closing id.
					skipUntil = routeId * -1;
				}
			}
			if (getMaxRouteCount) {
				result.add(new int[] { maxRoutePos });
			}
		}
		return result;
	}

	/**
	 * It searches routes in strings and returns their position.
	 * 
	 * @param route
	 *            is a route in string array.
	 * @param resultCount
	 *            is the (desired) result count.
	 * @param getMaxRouteCount
	 *            if true, returns max route level at the end.
	 * @return list of string positions.
	 */
	protected List<Integer> getStringPositions(String[] route,
			int resultCount, boolean getFieldIds, boolean getMaxRouteCount) {
		// Returns the strings indexes of markers reached through route, whose last step is a
		// marker name. With getFieldIds, each index is preceded by the id of the node that holds
		// the marker. With getMaxRouteCount, the deepest matched step is appended, and it is -1
		// when even the first step fails.
		List<Integer> result = new ArrayList<Integer>();
		if (getFieldIds) {
			// Pairs make every hit two entries, so the requested count is doubled to stop after
			// the same number of hits.
			resultCount *= 2;
		}
		int size = route.length;
		int[] intRoute = new int[size];
		int skipCount = 0;
		int maxRoutePos = -1;
		int valuePos = 0;
		int routePos = 0;
		int nextId = -1;
		int currentRouteZeroId = -1;
		int skipUntil = 0;
		for (int routeId : routes) {
			if ((skipUntil != 0 && routeId == skipUntil * -1)) {
				skipCount++;
			} else if ((skipUntil != 0 && routeId != skipUntil)) {
				if (routeId == VALUE_ID || routeId == ATTRIBUTE_ID) {
					valuePos++;
				}
			}

			else if (skipUntil != 0) {
				if (skipCount > 0) {
					skipCount--;
				} else {
					skipUntil = 0;
					if (routeId == VALUE_ID || routeId == ATTRIBUTE_ID) {
						valuePos++;
					}
				}
			}

			else if (routeId == currentRouteZeroId) {
				if (routePos == 0) {
					break;
				} else {
					nextId = intRoute[--routePos];
					if (routePos != 0) {
						currentRouteZeroId = intRoute[routePos - 1] * -1;
					} else {
						currentRouteZeroId = -1;
					}
				}
			} else if ((nextId == 0 && routeId > -1) || nextId == routeId
					|| (nextId < 0 && isMatched(nameMap.get(routeId), route[routePos]))) {
				if (maxRoutePos < routePos) {
					maxRoutePos = routePos;
					intRoute[maxRoutePos] = ANY_STRING.equals(route[routePos]) ? 0
							: routeId;
				}
				// A hit is counted only when the final step is reached at the deepest level found
				// so far.
				if (routePos == maxRoutePos && routePos == size - 1) {
					if (getFieldIds) {
						result.add(currentRouteZeroId * -1);
					}
					// The marker is used up here, so valuePos moves on and stays aligned with
					// strings.
					result.add(valuePos++);
					if (resultCount == result.size()) {
						if (getMaxRouteCount) {
							result.add(maxRoutePos);
						}
						return result;
					}
					// After a hit the rest of the parent node is skipped and the search goes back
					// one step, so each matching parent gives at most one string.
					skipUntil = currentRouteZeroId;
					nextId = intRoute[--routePos];
					if (routePos != 0) {
						currentRouteZeroId = intRoute[routePos - 1] * -1;
					} else {
						currentRouteZeroId = -1;
					}
				} else {
					currentRouteZeroId = routeId * -1;
					if (++routePos <= maxRoutePos) {
						nextId = intRoute[routePos];
					} else {
						nextId = -1;
					}
				}
			} else if (routeId == VALUE_ID || routeId == ATTRIBUTE_ID) {
				// A marker that is not part of the route still owns a string, so it is counted to
				// keep later indexes right.
				valuePos++;
			}

			else {
				skipUntil = routeId * -1;
			}
		}
		if (getMaxRouteCount) {
			result.add(maxRoutePos);
		}
		return result;
	}

	/**
	 * A name matches when it equals the route step ignoring case, when the step is the wildcard,
	 * or when the step has no prefix and equals the name's part after the colon. The last
	 * comparison is case-sensitive. For example "d:Name" matches "Name" but not "name" or
	 * "m:Name".
	 */
	protected boolean isMatched(String xmlName, String routeName) {
		boolean matched = true;
		if (xmlName == null) {
			if (routeName != null) {
				matched = false;
			}
		} else if (!xmlName.equalsIgnoreCase(routeName) && !ANY_STRING.equalsIgnoreCase(routeName)) {
			if (routeName.indexOf(':')>-1) {
				matched = false;
			} else {
				int pos = xmlName.indexOf(':');
				matched = pos >= 0 && pos != xmlName.length()-1 
						? xmlName.substring(pos+1).equals(routeName) : false;
			}
		}
		return matched;
	}

	@Override
	public void write(BufferedWriter writer) throws PersistenceException {
		try {
			// Line format: the count of routes, one id per line, the count of strings, one string
			// per line, then the count of extensions followed by key and value lines. read expects
			// exactly this order.
			writer.write(Integer.toString(routes.length));
			writer.newLine();
			for (int routeId : routes) {
				writer.write(Integer.toString(routeId));
				writer.newLine();
			}
			writer.write(Integer.toString(strings.length));
			writer.newLine();
			for (String value : strings) {
				// Newlines are dropped so that each string fits on the one line that read takes
				// back with readLine.
				if (value.contains("\n")) {
					value = value.replace("\n", "");
				}
				writer.write(value);
				writer.newLine();
			}
			if (extensions == null) {
				writer.write(Integer.toString(0));
				writer.newLine();
			} else {
				writer.write(Integer.toString(extensions.size()));
				writer.newLine();
				for (Entry<String, String> extension : extensions.entrySet()) {
					writer.write(extension.getKey());
					writer.newLine();
					writer.write(extension.getValue());
					writer.newLine();
				}
			}
		} catch (IOException exception) {
			// Any I/O failure surfaces as a PersistenceException that keeps the original exception
			// as its cause.
			throw new PersistenceException(
					254004,
					"Writing document has failed.", exception);
		}
	}

	@Override
	public void read(BufferedReader reader) throws PersistenceException {
		try {
			int count = Integer.parseInt(reader.readLine().trim());
			routes = new int[count];
			for (int i = 0; i < count; i++) {
				int routeId = Integer.parseInt(reader.readLine().trim());
				// Values above 32768 are taken as 16-bit two's complement and shifted back to
				// negative: 65531 becomes -5. Values written by write are already negative, so
				// they pass through unchanged.
				routes[i] = routeId > 32768 ? routeId - 65536 : routeId;
			}
			count = Integer.parseInt(reader.readLine().trim());
			strings = new String[count];
			for (int i = 0; i < count; i++) {
				// Each string is a whole line as written, so strings must not have contained
				// newlines.
				strings[i] = reader.readLine();
			}
			count = Integer.parseInt(reader.readLine().trim());
			if (count > 0) {
				extensions = new HashMap<String, String>();
				for (int i = 0; i < count; i++) {
					extensions.put(reader.readLine(), reader.readLine());
				}
			}
		} catch (IOException exception) {
			throw new PersistenceException(
					254005,
					"Reading document has failed.", exception);
		}
	}

	/**
	 * Returns the field itself, not a copy, so changes made by the caller alter this document.
	 */
	@Override
	public String[] getStrings() {
		int i = 0;
		for (String str : strings) {
			this.strings[i++] = getXMLDecodedString(str);
		}
		return this.strings;
	}

	@Override
	public String toXMLString() {
		// A positive id that is followed by marker 2 prints as an attribute inside the pending
		// start tag. Any other positive id opens a tag. The "&gt;" that ends a start tag is held
		// back until content or a close arrives.
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		int valuePos = 0;
		int routesPos = 0;
		boolean isAttribute = false;
		boolean isOpen = false;
		for (int currentRoute : routes) {
			if (currentRoute == VALUE_ID) {
				if (isOpen) {
					sb.append(">");
					isOpen = false;
					isAttribute = false;
				}
				// Text is encoded on a copy of strings, so the stored strings are not changed. The
				// extra slot is never filled.
				String[] newStrings = new String[strings.length + 1];
				System.arraycopy(strings, 0, newStrings, 0, strings.length);
				newStrings[valuePos] = getXMLEncodedString(newStrings[valuePos]);
				sb.append(newStrings[valuePos++]);
			} else if (currentRoute == ATTRIBUTE_ID) {
				sb.append("=\"");
				sb.append(strings[valuePos++]);
				sb.append("\"");
			} else if (currentRoute > 0) {
				// Looks one entry ahead. A positive id is never the last entry, because its
				// closing id follows it.
				if (routes[routesPos + 1] == ATTRIBUTE_ID) {
					isAttribute = true;
					sb.append(" ");
					sb.append(nameMap.get(currentRoute));
				} else {
					isAttribute = false;
					if (isOpen)
						sb.append(">\n");
					sb.append("<");
					isOpen = true;
					sb.append(nameMap.get(currentRoute));
					// Only the document's first element gets the xmlns declarations, one for each
					// prefixMapping entry.
					if (routesPos == 0) {
						for (Entry<String, String> prefixEntry : prefixMapping
								.entrySet()) {
							sb.append(" xmlns:");
							sb.append(prefixEntry.getValue());
							sb.append("=\"");
							sb.append(prefixEntry.getKey());
							sb.append("\"");
						}
					}
				}
			} else if (currentRoute < 0) {
				// The closing id of an attribute triple prints nothing and just ends attribute
				// mode. An element's close first finishes any start tag still open, so an empty
				// element comes out as a start tag directly followed by its end tag.
				if (!isAttribute) {
					if (isOpen) {
						sb.append(">");
						isOpen = false;
					}
					sb.append("</");
					sb.append(nameMap.get(currentRoute * -1));
					sb.append(">");
					sb.append("\n");
				} else {
					isAttribute = false;
				}
			}
			routesPos++;
		}
		return sb.toString();
	}
	
	private String getXMLEncodedString(String str) {
		/*
		 * Following we replace special character with a sequence of characters
		 */
		if(str.contains(("&"))){
			// Ampersands are replaced first, so the ampersands of the entities added afterwards
			// are not escaped a second time.
			str = str.replaceAll("&", "&amp;");
		}
		if(str.contains((" \" "))){
			str = str.replaceAll("\"", "&quot;");
		}
		if(str.contains("<")){
			str = str.replaceAll("<", "&lt;");
		}
		if(str.contains(">")){
			str = str.replaceAll(">", "&gt;");
		}
		if(str.contains("'")){
			str = str.replaceAll("'", "&apos;");
		}
		return str;
	
	}
	private String getXMLDecodedString(String str) {
		/*
		 * Strings are kept decoded: the SAX parser has already restored the special characters, and
		 * values put by the setters or read back by read are plain text. Decoding them again would
		 * turn a literal "&lt;" into "<", so the text is returned as it is.
		 */
		return str;
	}

	/**
	 * Field order must match readExternal. A null strings array is written as length 0 and read
	 * back as an empty array. writeUTF throws for a string whose encoded form exceeds 65535 bytes.
	 * The stream stays open: subclasses write their fields after these, and other objects may follow.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Fields are written in this order: the two flags, the routes array as an object, the
		// string count with each string, then extensions as an object, which may be null.
		out.writeBoolean(isJson);
		out.writeBoolean(isComplexEntity);
		out.writeObject(routes);

		if (strings != null) {
			int len = strings.length;
			out.writeInt(len);
			for (int i = 0; i < len; i++) {
				out.writeUTF(strings[i]);
			}
		} else {
			out.writeInt(0);
		}

		out.writeObject(extensions);
		// Flushing sends buffered data on without closing the stream.
		out.flush();
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {

		try {
			isJson = in.readBoolean();
			isComplexEntity = in.readBoolean();

			routes = (int[]) in.readObject();

			int stringsLength = in.readInt();
			strings = new String[stringsLength];
			for (int i = 0; i < stringsLength; i++) {
				strings[i] = in.readUTF();
			}

			// Only a HashMap or null is ever stored in extensions, so the cast matches what
			// writeExternal wrote.
			extensions = (HashMap<String, String>) in.readObject();
		} catch (Exception e) {
			// Any failure, a bad cast included, is rethrown as an IOException that carries only
			// the exception's text.
			throw new IOException(e.toString());
		}
	}
}
