/*
 * Parses a service document and its metadata into a schema once, at construction, and reuses that
 * parser and schema for everything else. Query methods build collection and key URLs from
 * getBaseUrl. Payload methods parse text against the schema and wrap each entry in an SOHeader or
 * SOItem. The first constructor reads the copies bundled beside this class; the second takes XML
 * fetched at run time.
 */
package com.selraro.salesorderxx.v1;

import android.content.Context;

import com.selraro.salesorderxx.v1.entitytypes.SOHeader;
import com.selraro.salesorderxx.v1.entitytypes.SOItem;
import com.sap.gwpa.proxy.ODataQuery;
import com.sap.gwpa.proxy.ServiceInitializationException;
import com.sap.mobile.lib.parser.IODataEntry;
import com.sap.mobile.lib.parser.IODataSchema;
import com.sap.mobile.lib.parser.IODataServiceDocument;
import com.sap.mobile.lib.parser.IParser;
import com.sap.mobile.lib.parser.ODataParser;
import com.sap.mobile.lib.parser.ParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Service proxy of ZSALESORDERXX: the parsed service document and metadata, the queries of the
 * SOHeaders and SOItems collections and entries, and the parsing of their payloads (Atom XML or
 * JSON) into {@link SOHeader} and {@link SOItem} objects. The base URL always ends with "/".
 */
public class SALESORDERXXService {

	private static final String SOHEADERS = "SOHeaders";
	private static final String SOITEMS = "SOItems";

	/**
	 * The service document and metadata shipped with the library, read once. Their base URL
	 * names this machine.
	 */
	private static final String LOCAL_SERVICE_DOCUMENT = readResource("ZSALESORDERXX_SRV_servicedocument.xml");
	/**
	 * Both are read when the class is initialized. A missing resource makes that initialization,
	 * and every later use of the class, fail.
	 */
	private static final String LOCAL_METADATA = readResource("ZSALESORDERXX_SRV_metadata.xml");

	private final IParser parser;
	private final IODataServiceDocument serviceDocument;
	private final IODataSchema schema;
	private String url;

	/**
	 * Builds the proxy from the service document and metadata shipped with the library.
	 */
	public SALESORDERXXService(Context context) {
		parser = new ODataParser();
		try {
			serviceDocument = parser.parseODataServiceDocument(LOCAL_SERVICE_DOCUMENT);
			schema = parser.parseODataSchema(LOCAL_METADATA, serviceDocument);
		} catch (ParserException e) {
			// Unchecked here, carrying the parser's exception as its cause.
			throw new IllegalStateException("The shipped ZSALESORDERXX metadata cannot be parsed", e);
		}
		// Starts as the service document's base URL; setUrl can replace it.
		url = serviceDocument.getBaseUrl();
	}

	/**
	 * Builds the proxy from the service document and metadata (both XML) fetched from the service.
	 */
	public SALESORDERXXService(Context context, String serviceDocumentXml, String metadataXml) throws ServiceInitializationException {
		parser = new ODataParser();
		try {
			serviceDocument = parser.parseODataServiceDocument(serviceDocumentXml);
			schema = parser.parseODataSchema(metadataXml, serviceDocument);
		} catch (ParserException e) {
			throw new ServiceInitializationException("The service document or metadata cannot be parsed: " + e.getMessage());
		}
		url = serviceDocument.getBaseUrl();
	}

	public String getBaseUrl() {
		// The slash is added on read, not stored: "…/SRV" gives "…/SRV/", a URL already ending in
		// "/" is returned as is, and a null URL throws NullPointerException.
		return url.endsWith("/") ? url : url + "/";
	}

	public void setUrl(String url) {
		// Stored unchanged; getBaseUrl adds the trailing slash, so the query methods work with or
		// without one.
		this.url = url;
	}

	public IParser getParser() {
		return parser;
	}

	public IODataSchema getSchema() {
		return schema;
	}

	public IODataServiceDocument getServiceDocument() {
		return serviceDocument;
	}

	public ODataQuery getSOHeadersQuery() throws MalformedURLException {
		return new ODataQuery(getBaseUrl() + SOHEADERS);
	}

	public ODataQuery getSOItemsQuery() throws MalformedURLException {
		return new ODataQuery(getBaseUrl() + SOITEMS);
	}

	public ODataQuery getSOHeadersEntryQuery(String OrderId) throws MalformedURLException {
		// Example: OrderId 2 gives base + "SOHeaders('2')"; key doubles any quote in the id.
		return new ODataQuery(getBaseUrl() + SOHEADERS + "(" + key(OrderId) + ")");
	}

	public ODataQuery getSOItemsEntryQuery(String OrderId, String Item) throws MalformedURLException {
		// Composite key: OrderId 3 and Item 20 give "SOItems(OrderId='3',Item='20')".
		return new ODataQuery(getBaseUrl() + SOITEMS + "(OrderId=" + key(OrderId) + ",Item=" + key(Item) + ")");
	}

	public List<SOHeader> getSOHeaders(String payload) throws ParserException, MalformedURLException {
		List<SOHeader> result = new ArrayList<SOHeader>();
		// Each entry the parser returns is wrapped with the shared parser and schema, in the order
		// returned.
		for (IODataEntry entry : parser.parseODataEntries(payload, SOHEADERS, schema)) {
			result.add(new SOHeader(entry, parser, schema));
		}
		return result;
	}

	public List<SOItem> getSOItems(String payload) throws ParserException, MalformedURLException {
		List<SOItem> result = new ArrayList<SOItem>();
		for (IODataEntry entry : parser.parseODataEntries(payload, SOITEMS, schema)) {
			result.add(new SOItem(entry, parser, schema));
		}
		return result;
	}

	public SOHeader getSOHeadersEntry(String payload) throws ParserException, MalformedURLException {
		return new SOHeader(single(payload, SOHEADERS), parser, schema);
	}

	public SOItem getSOItemsEntry(String payload) throws ParserException, MalformedURLException {
		return new SOItem(single(payload, SOITEMS), parser, schema);
	}

	private IODataEntry single(String payload, String collectionId) throws ParserException {
		List<IODataEntry> entries = parser.parseODataEntries(payload, collectionId, schema);
		// A feed with several entries yields its first. Null or no entries raise a ParserException
		// naming the collection.
		if (entries == null || entries.isEmpty()) {
			throw new ParserException("The payload holds no " + collectionId + " entry");
		}
		return entries.get(0);
	}

	/**
	 * A string key as OData writes it: in single quotes, a quote in it doubled.
	 */
	private static String key(String value) {
		// Example: O'Neil becomes 'O''Neil'; a null value throws NullPointerException.
		return "'" + value.replace("'", "''") + "'";
	}

	private static String readResource(String name) {
		// A relative name is resolved in this class's package, so the XML files must sit beside
		// the class among the resources.
		InputStream in = SALESORDERXXService.class.getResourceAsStream(name);
		if (in == null) {
			throw new IllegalStateException("Missing resource " + name);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			// The bytes are decoded as UTF-8 only after all are read, so a multi-byte character
			// split across buffer reads stays intact.
			return out.toString("UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read resource " + name, e);
		}
	}
}
