/*
 * Turns OData payloads into the library's document objects, and builds request bodies from
 * entries. Every parse method first goes through read, which times the step when logging is on and
 * returns either a Gson JsonObject or a ParserDocument; a private builder for each payload kind
 * then branches on that type. Schemas and open search descriptions also register themselves on the
 * service document passed in, so that document should come from an earlier
 * parseODataServiceDocument call. buildODataEntryRequestBody goes the other way and walks an
 * entry's properties into XML or JSON.
 */
package com.sap.mobile.lib.parser;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sap.performance.android.lib.PerformanceAgentImpl;
import com.sap.performance.android.lib.intervals.IntervalsType;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * The IParser implementation. XML goes through a namespace-aware SAX parser and ParserHandler into
 * a ParserDocument; JSON (OData V2 verbose JSON, {"d":...}) goes through Gson. Feeds, entries,
 * error documents and function import results may come in either format: a payload whose first
 * non-blank character is '{' is read as JSON, anything else as XML. Service documents may be JSON
 * too; $metadata, open search descriptions and {@link #parse(String)} are XML only. The String
 * overloads take the document content itself.
 */
public class ODataParser implements IParser {

	/**
	 * Namespace URIs; their prefixes are looked up through ParserDocument.getPrefix each time an
	 * element name is built.
	 */
	private static final String ATOM = IParserDocument.XMLNS_ATOM_URI;
	private static final String METADATA = IParserDocument.XMLNS_METADATA_URI;
	private static final String DATASERVICES = IParserDocument.XMLNS_DATASERVICES_URI;
	/**
	 * The opening of the JSON date form "/Date(ms)/"; toJson passes values that already have this
	 * form through unchanged.
	 */
	private static final String JSON_DATE_PREFIX = "/Date(";

	/**
	 * Read by startLog and stopLog; it stays false until enableParserPerformanceLog sets it, so
	 * parsing is not timed by default.
	 */
	private boolean performanceLog = false;

	public ODataParser() {
	}

	@Override
	public IParserDocument parse(InputStream inputStream) throws ParserException {
		// Content that read returns as JSON is refused by xml with a ParserException.
		return xml(read(inputStream, "parse"));
	}

	@Override
	public IParserDocument parse(String entrypath) throws ParserException {
		return xml(read(entrypath, "parse"));
	}

	@Override
	public IODataServiceDocument parseODataServiceDocument(InputStream inputStream) throws ParserException {
		// serviceDocument accepts both the XML and the JSON result of read.
		return serviceDocument(read(inputStream, "parseODataServiceDocument"));
	}

	@Override
	public IODataServiceDocument parseODataServiceDocument(String serviceDocumentPath) throws ParserException {
		return serviceDocument(read(serviceDocumentPath, "parseODataServiceDocument"));
	}

	@Override
	public IODataFeed parseODataFeed(InputStream inputStream, String targetNameSpace, IODataSchema schema)
			throws ParserException {
		// The namespace argument is handed on as the collection id of every entry in the feed.
		return feed(read(inputStream, "parseODataFeed"), targetNameSpace, schema);
	}

	@Override
	public IODataFeed parseODataFeed(String inputStream, String targetNameSpace, IODataSchema schema)
			throws ParserException {
		return feed(read(inputStream, "parseODataFeed"), targetNameSpace, schema);
	}

	@Override
	public IODataSchema parseODataSchema(InputStream inputStream, IODataServiceDocument odataServiceDocument)
			throws ParserException {
		// Besides parsing, schema links the new schema and the service document to each other.
		return schema(read(inputStream, "parseODataSchema"), odataServiceDocument);
	}

	@Override
	public IODataSchema parseODataSchema(String metadataPath, IODataServiceDocument serviceDocument)
			throws ParserException {
		return schema(read(metadataPath, "parseODataSchema"), serviceDocument);
	}

	@Override
	public IODataOpenSearchDescription parseODataOpenSearchDescription(InputStream inputStream, String path,
			IODataServiceDocument serviceDocument) throws ParserException {
		// path serves as the collection id under which the description is stored in the service
		// document.
		return openSearchDescription(read(inputStream, "parseODataOpenSearchDescription"), path, serviceDocument);
	}

	@Override
	public IODataOpenSearchDescription parseODataOpenSearchDescription(String openSearchPath, String path,
			IODataServiceDocument serviceDocument) throws ParserException {
		return openSearchDescription(read(openSearchPath, "parseODataOpenSearchDescription"), path, serviceDocument);
	}

	/**
	 * The second argument is the collection id (entity set name) the entries belong to.
	 */
	@Override
	public List<IODataEntry> parseODataEntries(InputStream inputStream, String targetNameSpace, IODataSchema schema)
			throws ParserException {
		return entries(read(inputStream, "parseODataEntries"), targetNameSpace, schema);
	}

	@Override
	public List<IODataEntry> parseODataEntries(String inputStream, String targetNameSpace, IODataSchema schema)
			throws ParserException {
		return entries(read(inputStream, "parseODataEntries"), targetNameSpace, schema);
	}

	@Override
	public IODataError parseODataError(InputStream inputStream) throws ParserException {
		return error(read(inputStream, "parseODataError"));
	}

	@Override
	public IODataError parseODataError(String odataError) throws ParserException {
		return error(read(odataError, "parseODataError"));
	}

	@Override
	public List<IODataEntry> parseFunctionImportResult(InputStream inputStream, IODataFunctionImport function,
			IODataSchema schema) throws ParserException {
		// The function decides whether the result is read as entity set entries or as complex
		// entries.
		return functionImportResult(read(inputStream, "parseFunctionImportResult"), function, schema);
	}

	@Override
	public List<IODataEntry> parseFunctionImportResult(String inputstreamPath, IODataFunctionImport function,
			IODataSchema schema) throws ParserException {
		return functionImportResult(read(inputstreamPath, "parseFunctionImportResult"), function, schema);
	}

	@Override
	public String buildODataDocument(IParserDocument outputDocument) throws ParserException {
		if (outputDocument == null) {
			throw new IllegalArgumentException("Argument 'outputDocument' must not be null.");
		}
		// Serialization is left wholly to the document; no namespace or format handling happens
		// here.
		return outputDocument.toXMLString();
	}

	/**
	 * Builds a new entry holding only the (selected) properties of the given one: an Atom entry with
	 * content type application/xml for FORMAT_XML, a plain JSON object for FORMAT_JSON. Property types
	 * come from the m:type attributes or, for the entry's collection, from the schema; in JSON,
	 * Edm.DateTime text (yyyy-MM-ddTHH:mm:ss, taken as UTC) is written as "/Date(ms)/".
	 * selectedProperties is a comma-separated list of property names; null or "*" selects all.
	 */
	@Override
	public String buildODataEntryRequestBody(IODataEntry entity, String selectedProperties, IODataSchema schema,
			int payLoadFormat) throws ParserException {
		if (entity == null) {
			throw new IllegalArgumentException("Argument 'entity' must not be null.");
		}
		if (payLoadFormat != FORMAT_XML && payLoadFormat != FORMAT_JSON) {
			throw new IllegalArgumentException("Argument 'payLoadFormat' must be FORMAT_XML or FORMAT_JSON.");
		}
		// Null means every property is kept. Names are compared without prefix, so "d:Name, Price"
		// splits into "d:Name" and " Price" and selects Name and Price.
		Set<String> selected = null;
		if (selectedProperties != null && !"*".equals(selectedProperties.trim())) {
			selected = new HashSet<String>();
			for (String name : selectedProperties.split(",")) {
				selected.add(localName(name.trim()));
			}
		}
		String collectionId = entity.getCollectionId();
		// Without a schema or a collection id there is no type fallback, so only m:type attributes
		// decide the JSON form of values.
		IODataEntityType entityType = schema == null || collectionId == null ? null
				: schema.getEntityTypeForCollection(collectionId);
		IParserDocument properties = entity.getPropertiesDocument();
		// Exactly one of json and xml is non-null, since payLoadFormat was checked above.
		JsonObject json = payLoadFormat == FORMAT_JSON ? new JsonObject() : null;
		ODataEntry xml = payLoadFormat == FORMAT_XML ? new ODataEntry() : null;
		// An entry with no properties document gives "{}" in JSON, or the XML of an empty
		// ODataEntry.
		if (properties != null) {
			for (IParserDocument property : properties.getChildDocuments()) {
				String name = localName(property.getElementName());
				if (selected != null && !selected.contains(name)) {
					continue;
				}
				// An explicit m:type on the property takes precedence over the schema's type.
				String type = property.getAttribute(prefix(METADATA) + ":type");
				if (type == null && entityType != null && entityType.getProperty(name) != null) {
					type = entityType.getProperty(name).getType();
				}
				if (json != null) {
					json.add(name, toJson(property, type));
				} else {
					toXml(xml, property, type, name);
				}
			}
		}
		// The JSON is Gson's compact form of the object, with no "d" wrapper around it.
		return json != null ? json.toString() : xml.toXMLString();
	}

	/**
	 * Turns the Parsing interval of the performance agent on or off for the parse methods; each
	 * method is measured under its own name as key, e.g. "parseODataEntries".
	 */
	@Override
	public void enableParserPerformanceLog(boolean enablePerformanceLog, Context context) {
		performanceLog = enablePerformanceLog;
		// A null context leaves the agent's context as it was; only the flag changes.
		if (context != null) {
			PerformanceAgentImpl.getInstance().setContext(context);
		}
	}

	private IODataServiceDocument serviceDocument(Object content) {
		// A JSON body is unwrapped from "d" when present and handed over as an object; anything
		// else is taken as the XML root.
		if (content instanceof JsonObject) {
			return new ODataServiceDocument(d((JsonObject) content).getAsJsonObject());
		}
		return new ODataServiceDocument((ParserDocument) content);
	}

	private IODataSchema schema(Object content, IODataServiceDocument serviceDocument) throws ParserException {
		// xml refuses a JSON body before anything is linked.
		ODataSchema schema = new ODataSchema(xml(content));
		// The schema keeps its reference even when the service document is null; the reverse link
		// is set only when there is a document.
		schema.setServiceDocument(serviceDocument);
		if (serviceDocument != null) {
			serviceDocument.setSchema(schema);
		}
		return schema;
	}

	private IODataOpenSearchDescription openSearchDescription(Object content, String collectionId,
			IODataServiceDocument serviceDocument) throws ParserException {
		ODataOpenSearchDescription description = new ODataOpenSearchDescription(xml(content));
		// Without a service document the description gets no base URL and is not stored anywhere.
		if (serviceDocument != null) {
			description.setBaseUrl(serviceDocument.getBaseUrl());
			// Stored under the collection id, so the service document can give it out per
			// collection.
			if (collectionId != null) {
				serviceDocument.setOpenSearchDescription(collectionId, description);
			}
		}
		return description;
	}

	/**
	 * XML: each entry of a feed, or the entry itself. JSON: d.results, a d array, or the d object as
	 * the single entry (a body without "d" is taken as the entry itself). collectionId is the entity
	 * set the entries belong to.
	 */
	private List<IODataEntry> entries(Object content, String collectionId, IODataSchema schema)
			throws ParserException {
		List<IODataEntry> result = new ArrayList<IODataEntry>();
		if (content instanceof JsonObject) {
			JsonObject root = (JsonObject) content;
			// A root with "error" but no "d" is an error response; failing here keeps it from
			// being read as an entry.
			if (!root.has("d") && root.has("error")) {
				throw new ParserException("The payload is an error document: " + root.get("error"));
			}
			// Example: {"d":{"results":[a,b]}} gives two entries, {"d":[a]} gives one, and
			// {"d":{"ID":1}} gives one made from the d object itself.
			JsonArray objects = results(d(root));
			if (objects == null) {
				objects = new JsonArray();
				objects.add(d(root));
			}
			for (JsonElement object : objects) {
				// Each element must be an object; Gson's getAsJsonObject throws for anything else.
				ODataEntry entry = new ODataEntry(object.getAsJsonObject());
				entry.setCollectionId(collectionId);
				// JSON entries get the schema through this setter, while XML entries get it in the
				// constructor below.
				entry.setSchema(schema);
				result.add(entry);
			}
		} else {
			ParserDocument document = (ParserDocument) content;
			String atomNsPrefix = prefix(ATOM);
			List<IParserDocument> entryDocuments = new ArrayList<IParserDocument>();
			// Feed and entry are told apart by the root's prefixed name built with prefix(ATOM);
			// any other root, such as an error document, is rejected.
			if ((atomNsPrefix + ":entry").equals(document.getElementName())) {
				entryDocuments.add(document);
			} else if ((atomNsPrefix + ":feed").equals(document.getElementName())) {
				entryDocuments = document.getDocuments(atomNsPrefix + ":entry");
			} else {
				throw new ParserException("The payload is neither a feed nor an entry: " + document.getElementName());
			}
			// Only the root's xml:base is read; for a single entry it is the entry's own, so
			// nothing is copied.
			String baseUrl = document.getAttribute("xml:base");
			for (IParserDocument entryDocument : entryDocuments) {
				ODataEntry entry = new ODataEntry((ParserDocument) entryDocument, schema);
				entry.setCollectionId(collectionId);
				// the feed's xml:base stays in scope for the hrefs of its entries
				if (baseUrl != null && entry.getAttribute("xml:base") == null) {
					entry.putAttribute(baseUrl, "xml:base");
				}
				result.add(entry);
			}
		}
		return result;
	}

	private IODataFeed feed(Object content, String collectionId, IODataSchema schema) throws ParserException {
		// Entries are parsed first, so a JSON error body or a root that is neither feed nor entry
		// fails before any links are built.
		List<IODataEntry> entries = entries(content, collectionId, schema);
		ParserDocument document;
		if (content instanceof JsonObject) {
			document = new ParserDocument(prefix(ATOM) + ":feed");
			JsonElement d = d((JsonObject) content);
			// Example: {"d":{"results":[],"__next":"Items?$skiptoken=5"}} gives one link with rel
			// next and that href; a d array has neither key, so that feed has no links.
			for (String[] link : new String[][] { { "__next", "next" }, { "__delta", "delta" } }) {
				if (d.isJsonObject() && d.getAsJsonObject().has(link[0])) {
					ODataLink linkDocument = new ODataLink();
					linkDocument.putAttribute(link[1], "rel");
					linkDocument.putAttribute(d.getAsJsonObject().get(link[0]).getAsString(), "href");
					document.putDocument(linkDocument);
				}
			}
		} else {
			document = (ParserDocument) content;
		}
		// The base URL comes from the feed's own xml:base, else from the service document reached
		// through the schema, else stays null; the synthetic feed built from JSON has no xml:base,
		// so its links use the service base.
		String baseUrl = document.getAttribute("xml:base");
		if (baseUrl == null && schema != null && schema.getServiceDocument() != null) {
			baseUrl = schema.getServiceDocument().getBaseUrl();
		}
		return new ODataFeed(document, entries, baseUrl);
	}

	/**
	 * XML: the m:error document. JSON: {"error":{"code":..,"message":{"lang":..,"value":..}}}.
	 */
	private IODataError error(Object content) {
		if (!(content instanceof JsonObject)) {
			// An XML body is wrapped as it is, without checking its root element.
			return new ODataError((ParserDocument) content);
		}
		ODataError error = new ODataError();
		JsonObject errorObject = ((JsonObject) content).getAsJsonObject("error");
		// A JSON body without an error object gives an ODataError with no code or message set.
		if (errorObject == null) {
			return error;
		}
		// A JSON null code is skipped, because getAsString throws on JsonNull.
		if (errorObject.has("code") && !errorObject.get("code").isJsonNull()) {
			error.putValue(errorObject.get("code").getAsString(), "code");
		}
		JsonElement message = errorObject.get("message");
		if (message != null && message.isJsonObject()) {
			JsonObject messageObject = message.getAsJsonObject();
			if (messageObject.has("value")) {
				error.putValue(messageObject.get("value").getAsString(), "message");
				// The language goes on the message element as xml:lang, where ODataError.getLang
				// looks for it, and is set only when a message value exists.
				if (messageObject.has("lang")) {
					error.putAttribute(messageObject.get("lang").getAsString(), "message", "xml:lang");
				}
			}
		} else if (message != null && message.isJsonPrimitive()) {
			// A plain string message is accepted too, with no language.
			error.putValue(message.getAsString(), "message");
		}
		return error;
	}

	/**
	 * A function with an EntitySet returns entries of that set. Otherwise each result (one, or one
	 * per element of a Collection return type) becomes a complex entry whose document holds the
	 * result element, read with getPropertyValue(property...) or getPropertyValue() for a
	 * primitive result.
	 */
	private List<IODataEntry> functionImportResult(Object content, IODataFunctionImport function, IODataSchema schema)
			throws ParserException {
		if (function == null) {
			throw new IllegalArgumentException("Argument 'function' must not be null.");
		}
		// With an entity set this is the same as parseODataEntries, using that set as the
		// collection id.
		if (function.getEntitySet() != null) {
			return entries(content, function.getEntitySet(), schema);
		}
		String returnType = function.getReturnType();
		// Example: ReturnType "Collection(NS.Address)" counts as a collection, while "NS.Address",
		// "Edm.Int32" or no ReturnType count as a single result.
		boolean isCollection = returnType != null && returnType.startsWith("Collection(");
		String elementName = prefix(DATASERVICES) + ":" + function.getName();
		List<ParserDocument> results = new ArrayList<ParserDocument>();
		if (content instanceof JsonObject) {
			JsonElement d = d((JsonObject) content);
			// For JSON, a collection takes the results array (d itself or d.results); otherwise a
			// member named after the function, as in {"d":{"GetTotal":42}}, is used, and failing
			// that d itself. A collection without an array falls through to the single-result
			// branches.
			JsonArray array = results(d);
			if (isCollection && array != null) {
				for (JsonElement element : array) {
					results.add(toDocument(elementName, element));
				}
			} else if (d.isJsonObject() && d.getAsJsonObject().has(function.getName())) {
				results.add(toDocument(elementName, d.getAsJsonObject().get(function.getName())));
			} else {
				results.add(toDocument(elementName, d));
			}
		} else if (isCollection) {
			// In XML each child of the root element is one result of a collection.
			for (IParserDocument element : ((ParserDocument) content).getChildDocuments()) {
				results.add((ParserDocument) element);
			}
		} else {
			results.add((ParserDocument) content);
		}
		List<IODataEntry> entries = new ArrayList<IODataEntry>();
		for (ParserDocument result : results) {
			// ODataEntry(true) makes a complex entry, and the result document is placed under it.
			ODataEntry entry = new ODataEntry(true);
			entry.putDocument(result);
			entry.setSchema(schema);
			entries.add(entry);
		}
		return entries;
	}

	private ParserDocument toDocument(String name, JsonElement value) {
		ParserDocument document = new ParserDocument(name);
		if (value.isJsonObject()) {
			for (Map.Entry<String, JsonElement> member : value.getAsJsonObject().entrySet()) {
				// Only primitive members become child values, named with the data services prefix;
				// __metadata, nested objects and arrays are dropped, so
				// {"City":"Berlin","Geo":{...}} keeps only City.
				if (!member.getKey().equals("__metadata") && member.getValue().isJsonPrimitive()) {
					document.putValue(member.getValue().getAsString(), prefix(DATASERVICES) + ":" + member.getKey());
				}
			}
		} else if (value.isJsonPrimitive()) {
			// A primitive result becomes the document's own value; a JSON null is not a primitive
			// and leaves it empty.
			document.putValue(value.getAsString());
		}
		return document;
	}

	private JsonElement toJson(IParserDocument property, String type) {
		// m:null="true" takes precedence over any content or type.
		if ("true".equals(property.getAttribute(prefix(METADATA) + ":null"))) {
			return JsonNull.INSTANCE;
		}
		List<IParserDocument> children = property.getChildDocuments();
		// Complex values recurse, and child types come only from the children's own m:type, never
		// from the schema.
		if (!children.isEmpty()) {
			JsonObject complex = new JsonObject();
			for (IParserDocument child : children) {
				complex.add(localName(child.getElementName()),
						toJson(child, child.getAttribute(prefix(METADATA) + ":type")));
			}
			return complex;
		}
		// A missing value becomes "", so a boolean reads false and the integer branch is skipped.
		String value = property.getValue() == null ? "" : property.getValue();
		// Types compare case-insensitively, so "edm.int32" matches as well.
		String edmType = type == null ? "" : type.toUpperCase();
		if (edmType.equals("EDM.BOOLEAN")) {
			return new JsonPrimitive(Boolean.valueOf(value));
		} else if (value.length() > 0 && (edmType.equals("EDM.INT16") || edmType.equals("EDM.INT32")
				|| edmType.equals("EDM.BYTE") || edmType.equals("EDM.SBYTE"))) {
			// Example: "42" typed Edm.Int32 becomes the JSON number 42; Edm.Int64, Edm.Decimal and
			// any other type stay strings.
			return new JsonPrimitive(Long.valueOf(value));
		} else if (edmType.equals("EDM.DATETIME") && !value.startsWith(JSON_DATE_PREFIX) && value.length() > 0) {
			try {
				// Example: "1970-01-02T00:00:00" parses as UTC to 86400000 and is written
				// "/Date(86400000)/"; text that does not parse is kept as given.
				return new JsonPrimitive(JSON_DATE_PREFIX + utcFormat().parse(value).getTime() + ")/");
			} catch (ParseException e) {
				return new JsonPrimitive(value);
			}
		}
		return new JsonPrimitive(value);
	}

	private void toXml(ODataEntry body, IParserDocument property, String type, String... path) {
		List<IParserDocument> children = property.getChildDocuments();
		// Complex properties are flattened, and each leaf is written with its full path of local
		// names, e.g. Address/City gives the path [Address, City].
		if (!children.isEmpty()) {
			for (IParserDocument child : children) {
				String[] childPath = new String[path.length + 1];
				System.arraycopy(path, 0, childPath, 0, path.length);
				childPath[path.length] = localName(child.getElementName());
				toXml(body, child, child.getAttribute(prefix(METADATA) + ":type"), childPath);
			}
			return;
		}
		boolean isNull = "true".equals(property.getAttribute(prefix(METADATA) + ":null"));
		// A null property still gets an element with empty text, so the m:null attribute below has
		// an element to sit on.
		String value = isNull || property.getValue() == null ? "" : property.getValue();
		// A path of length one is a top-level property; longer paths go through
		// putComplexPropertyValue.
		if (path.length == 1) {
			body.putPropertyValue(path[0], value);
		} else {
			body.putComplexPropertyValue(value, path);
		}
		if (isNull) {
			// The route runs atom content, m:properties, one data services element per path step,
			// then the m:null attribute; path [Address, City] gives 2 + 2 + 1 = 5 steps.
			String[] route = new String[path.length + 3];
			route[0] = prefix(ATOM) + ":content";
			route[1] = prefix(METADATA) + ":properties";
			for (int i = 0; i < path.length; i++) {
				route[i + 2] = prefix(DATASERVICES) + ":" + path[i];
			}
			route[route.length - 1] = prefix(METADATA) + ":null";
			body.putAttribute("true", route);
		}
	}

	private static SimpleDateFormat utcFormat() {
		// A new formatter per call, since SimpleDateFormat is not thread-safe; UTC keeps the local
		// time zone out of the millisecond value.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	private static String localName(String name) {
		// Cuts at the first colon; indexOf gives -1 for a name without one, so "d:City" and "City"
		// both give "City".
		return name.substring(name.indexOf(':') + 1);
	}

	private static String prefix(String uri) {
		return ParserDocument.getPrefix(uri);
	}

	private static JsonElement d(JsonObject root) {
		// A body without the "d" wrapper is used as it stands, so wrapped and unwrapped JSON are
		// read the same way.
		return root.has("d") ? root.get("d") : root;
	}

	private static JsonArray results(JsonElement d) {
		// A d array is taken whole; otherwise only an array under results counts, and null tells
		// callers to treat d as a single item.
		if (d.isJsonArray()) {
			return d.getAsJsonArray();
		}
		JsonElement results = d.isJsonObject() ? d.getAsJsonObject().get("results") : null;
		return results != null && results.isJsonArray() ? results.getAsJsonArray() : null;
	}

	private static ParserDocument xml(Object content) throws ParserException {
		// Guards the XML-only builders, so JSON content ends in a ParserException rather than a
		// ClassCastException.
		if (!(content instanceof ParserDocument)) {
			throw new ParserException("An XML document is expected, but the content is JSON.");
		}
		return (ParserDocument) content;
	}

	/**
	 * Reads the stream as JSON when its first non-blank character is '{', else as XML (the XML
	 * parser then honours the document's own encoding).
	 */
	private Object read(InputStream inputStream, String key) throws ParserException {
		if (inputStream == null) {
			throw new IllegalArgumentException("Argument 'inputStream' must not be null.");
		}
		// Buffering provides mark and reset, so the bytes read while sniffing are read again by
		// the real parser.
		BufferedInputStream stream = new BufferedInputStream(inputStream);
		startLog(key);
		try {
			// More than 8192 bytes of leading whitespace can invalidate the mark; reset then
			// throws an IOException, which is reported as a ParserException.
			stream.mark(8192);
			// Bytes are checked one at a time, so a stream starting with a byte order mark is not
			// seen as '{' and goes to the XML parser.
			int first = stream.read();
			while (first != -1 && Character.isWhitespace(first)) {
				first = stream.read();
			}
			stream.reset();
			// JSON is always decoded as UTF-8.
			return first == '{' ? readJson(new InputStreamReader(stream, "UTF-8")) : readXml(new InputSource(stream));
		} catch (IOException e) {
			throw new ParserException("Reading the document has failed.", e);
		} finally {
			// The interval stops in finally, so failed parses are timed too.
			stopLog(key);
		}
	}

	private Object read(String content, String key) throws ParserException {
		if (content == null) {
			throw new IllegalArgumentException("Argument 'content' must not be null.");
		}
		startLog(key);
		try {
			// trim skips leading whitespace, matching the sniffing of the stream version.
			return content.trim().startsWith("{") ? readJson(new StringReader(content))
					: readXml(new InputSource(new StringReader(content)));
		} finally {
			stopLog(key);
		}
	}

	private static JsonObject readJson(Reader reader) throws ParserException {
		try {
			// Gson's runtime exceptions, such as JsonSyntaxException for malformed text, become a
			// ParserException.
			return JsonParser.parseReader(reader).getAsJsonObject();
		} catch (RuntimeException e) {
			throw new ParserException("Parsing the JSON document has failed.", e);
		}
	}

	private static ParserDocument readXml(InputSource source) throws ParserException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// A new namespace-aware factory per call, so the handler receives namespace URIs with
			// each element.
			factory.setNamespaceAware(true);
			ParserHandler handler = new ParserHandler();
			factory.newSAXParser().parse(source, handler);
			return handler.getDocument();
		} catch (Exception e) {
			throw new ParserException("Parsing the XML document has failed.", e);
		}
	}

	private void startLog(String key) {
		if (performanceLog) {
			// The interval key is the public method name that read was called with.
			PerformanceAgentImpl.getInstance().startInterval(key, IntervalsType.Parsing);
		}
	}

	private void stopLog(String key) {
		if (performanceLog) {
			PerformanceAgentImpl.getInstance().stopInterval(key);
		}
	}
}
