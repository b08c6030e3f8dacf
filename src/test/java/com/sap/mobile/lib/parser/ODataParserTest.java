/*
 * Drives ODataParser through the shipped sales order service document and metadata, both parsed
 * before each test, with the schema and the service document linked to each other. The tests then
 * feed it Atom/XML and JSON feeds, entries, errors, function import results and OpenSearch
 * descriptions. Request bodies built from entries are parsed back to check round trips within and
 * across the two formats. Parsed objects are also persisted, both by Java serialization and by
 * write/read over text streams. Fixtures are classpath resources, and each feed fixture holds two
 * SOHeaders entries.
 */
package com.sap.mobile.lib.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.performance.android.lib.PerformanceAgentImpl;
import com.sap.performance.android.lib.intervals.IntervalsType;
import com.sap.performance.android.lib.intervals.MeasurementInterval;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class ODataParserTest {

	static final String SERVICE = "com/selraro/salesorderxx/v1/ZSALESORDERXX_SRV_servicedocument.xml";
	static final String METADATA = "com/selraro/salesorderxx/v1/ZSALESORDERXX_SRV_metadata.xml";
	/**
	 * Entry ids in the feed fixtures use this base, which differs from the service document base
	 * at port 8080. So ids come from the feed text and are not rebuilt from the service document.
	 */
	static final String BASE = "http://localhost:50123/sap/opu/odata/sap/ZSALESORDERXX_SRV/";

	private final IParser parser = new ODataParser();
	private IODataServiceDocument serviceDocument;
	private IODataSchema schema;

	static InputStream stream(String resource) {
		// Returns null when the resource is missing.
		return ODataParserTest.class.getClassLoader().getResourceAsStream(resource);
	}

	static String text(String resource) {
		// The delimiter matches only the start of input, so next() returns the whole resource as
		// one token.
		return new Scanner(stream(resource), "UTF-8").useDelimiter("\\A").next();
	}

	@Before
	public void parseShippedDocuments() throws Exception {
		// The performance log has to be on for the parseODataFeed interval that one test checks
		// afterwards.
		parser.enableParserPerformanceLog(true, RuntimeEnvironment.getApplication());
		serviceDocument = parser.parseODataServiceDocument(stream(SERVICE));
		// Passing the service document is what links the two objects in both directions.
		schema = parser.parseODataSchema(text(METADATA), serviceDocument);
	}

	@Test
	public void parsesServiceDocumentMetadataFeedAndErrorInXml() throws Exception {
		assertEquals("http://localhost:8080/sap/opu/odata/sap/ZSALESORDERXX_SRV/", serviceDocument.getBaseUrl());
		// Index 1 is the second collection, so the order of the service document is kept.
		assertEquals("SOItems", serviceDocument.getAllCollections().get(1).getId());
		assertSame(schema, serviceDocument.getSchema());
		assertSame(serviceDocument, schema.getServiceDocument());
		// Composite keys keep the order of the metadata.
		assertEquals(Arrays.asList("OrderId", "Item"), schema.getEntityTypeForCollection("SOItems").getKeyPropertyNames());
		// A navigation property resolves in both directions: from headers to items and from items
		// back to headers.
		assertEquals("SOItems", schema.getTargetCollectionIdForNavigationProperty("SOHeaders", "SOItems"));
		assertEquals("SOHeaders", schema.getTargetCollectionIdForNavigationProperty("SOItems", "SOHeader"));

		IODataFeed feed = parser.parseODataFeed(text("com/sap/mobile/lib/parser/soheaders-feed.xml"), "SOHeaders", schema);
		assertEquals(BASE + "SOHeaders", feed.getId());
		assertEquals(BASE + "SOHeaders", feed.getLinks().get(0).getUrl());
		assertEquals(2, feed.getEntries().size());
		IODataEntry entry = feed.getEntries().get(0);
		assertEquals(BASE + "SOHeaders('1')", entry.getId());
		assertEquals("SOHeaders", entry.getCollectionId());
		// Edm.Decimal text parses to a BigDecimal that keeps its scale. BigDecimal equality
		// compares scale, so 150.00 would not equal 150.0.
		assertEquals(new BigDecimal("150.00"), entry.getPropertyValueParsed("OrderValue"));
		assertEquals(Collections.singletonMap("OrderId", "2"), feed.getEntries().get(1).getKeyPropertyValues());
		// The interval is named after the parse method, and it is already stopped once the parse
		// returns.
		MeasurementInterval interval = PerformanceAgentImpl.getInstance().getInterval("parseODataFeed");
		assertEquals(IntervalsType.Parsing, interval.getType());
		assertFalse(interval.isRunning());

		// The language comes from the xml:lang attribute of the message element.
		IODataError error = parser.parseODataError("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<error xmlns=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\"><code>SY/530</code>"
				+ "<message xml:lang=\"en\">Order 9 not found</message></error>");
		assertEquals("SY/530", error.getErrorCode());
		assertEquals("Order 9 not found", error.getMessage());
		assertEquals("en", error.getLang());
	}

	@Test
	public void parsesServiceDocumentFeedEntryAndErrorInJson() throws Exception {
		// A JSON service document gives its collections as a plain array of names, in order.
		IODataServiceDocument jsonDocument = parser.parseODataServiceDocument("{\"d\":{\"EntitySets\":[\"SOHeaders\",\"SOItems\"]}}");
		assertEquals("SOItems", jsonDocument.getAllCollections().get(1).getId());

		IODataFeed feed = parser.parseODataFeed(stream("com/sap/mobile/lib/parser/soheaders-feed.json"), "SOHeaders", schema);
		assertEquals(2, feed.getEntries().size());
		// In the JSON feed, the first link is the next-page link, which carries the skip token.
		assertEquals("next", feed.getLinks().get(0).getRel());
		assertEquals(BASE + "SOHeaders?$skiptoken=2", feed.getLinks().get(0).getUrl());
		IODataEntry first = feed.getEntries().get(0);
		assertEquals(BASE + "SOHeaders('1')", first.getId());
		assertEquals(new BigDecimal("150.00"), first.getPropertyValueParsed("OrderValue"));
		assertEquals(BASE + "SOHeaders('1')", first.getSelfLink().getUrl());
		IODataEntry second = feed.getEntries().get(1);
		// A JSON null property reads as null, not as text.
		assertNull(second.getPropertyValue("DocumentDate"));
		// The navigation link of a JSON entry becomes a related data link, and its target
		// collection is resolved through the schema.
		assertEquals(BASE + "SOHeaders('2')/SOItems", second.getRelatedDataLinks().get(0).getUrl());
		assertEquals("SOItems", second.getRelatedDataLinks().get(0).getTargetCollectionId());

		List<IODataEntry> single = parser.parseODataEntries(text("com/sap/mobile/lib/parser/soheader-entry.json"), "SOHeaders", schema);
		assertEquals(1, single.size());
		// a JSON date reads as the Edm.DateTime text of the Atom format
		assertEquals("2014-03-06T00:00:00", single.get(0).getPropertyValue("DocumentDate"));

		// The stream overload parses the same JSON error format as the string overload.
		IODataError error = parser.parseODataError(new ByteArrayInputStream(
				"{\"error\":{\"code\":\"SY/530\",\"message\":{\"lang\":\"en\",\"value\":\"Order 9 not found\"}}}".getBytes(StandardCharsets.UTF_8)));
		assertEquals("SY/530", error.getErrorCode());
		assertEquals("Order 9 not found", error.getMessage());
		assertEquals("en", error.getLang());
	}

	@Test
	public void parsesFunctionImportResultsInXmlAndJson() throws Exception {
		// This inline metadata declares a complex return type, a function that returns a single
		// result, one that returns a collection, and one bound to the SOHeaders entity set.
		String metadata = "<edmx:Edmx Version=\"1.0\" xmlns:edmx=\"http://schemas.microsoft.com/ado/2007/06/edmx\""
				+ " xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\"><edmx:DataServices>"
				+ "<Schema Namespace=\"NS\" xmlns=\"http://schemas.microsoft.com/ado/2008/09/edm\"><ComplexType Name=\"Total\">"
				+ "<Property Name=\"Amount\" Type=\"Edm.Decimal\"/><Property Name=\"Currency\" Type=\"Edm.String\"/></ComplexType>"
				+ "<EntityContainer Name=\"C\"><FunctionImport Name=\"GetTotal\" ReturnType=\"NS.Total\" m:HttpMethod=\"GET\"/>"
				+ "<FunctionImport Name=\"GetTotals\" ReturnType=\"Collection(NS.Total)\" m:HttpMethod=\"GET\"/>"
				+ "<FunctionImport Name=\"Open\" ReturnType=\"Collection(NS.SOHeader)\" EntitySet=\"SOHeaders\"/>"
				+ "</EntityContainer></Schema></edmx:DataServices></edmx:Edmx>";
		// getFunctionImports is called on the concrete ODataSchema. The function URL is the
		// service document base plus the function name.
		List<IODataFunctionImport> functions = ((ODataSchema) parser.parseODataSchema(metadata, serviceDocument)).getFunctionImports();
		assertEquals("http://localhost:8080/sap/opu/odata/sap/ZSALESORDERXX_SRV/GetTotal", functions.get(0).getUrl());
		String ns = " xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\""
				+ " xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\"";

		// A single complex result in XML yields a list with one entry.
		List<IODataEntry> total = parser.parseFunctionImportResult("<d:GetTotal" + ns + " m:type=\"NS.Total\">"
				+ "<d:Amount>10.00</d:Amount><d:Currency>EUR</d:Currency></d:GetTotal>", functions.get(0), schema);
		assertEquals("EUR", total.get(0).getPropertyValue("Currency"));
		// Each d:element child becomes one entry, even the second one, which has no m:type, so
		// index 1 holds Amount 2.00.
		List<IODataEntry> totals = parser.parseFunctionImportResult("<d:GetTotals" + ns + "><d:element m:type=\"NS.Total\">"
				+ "<d:Amount>1.00</d:Amount></d:element><d:element><d:Amount>2.00</d:Amount></d:element></d:GetTotals>",
				functions.get(1), schema);
		assertEquals("2.00", totals.get(1).getPropertyValue("Amount"));

		// A JSON collection result is read from the results array of d, one entry per object.
		totals = parser.parseFunctionImportResult("{\"d\":{\"results\":[{\"__metadata\":{\"type\":\"NS.Total\"},\"Amount\":\"10.00\","
				+ "\"Currency\":\"EUR\"},{\"__metadata\":{\"type\":\"NS.Total\"},\"Amount\":\"5.00\",\"Currency\":\"USD\"}]}}",
				functions.get(1), schema);
		assertEquals(2, totals.size());
		assertEquals("USD", totals.get(1).getPropertyValue("Currency"));
		// A single JSON result sits under the function's name inside d.
		total = parser.parseFunctionImportResult("{\"d\":{\"GetTotal\":{\"__metadata\":{\"type\":\"NS.Total\"},\"Amount\":\"7.00\"}}}",
				functions.get(0), schema);
		assertEquals("7.00", total.get(0).getPropertyValue("Amount"));

		// A function bound to an entity set returns a normal feed, so its entries belong to
		// SOHeaders.
		List<IODataEntry> opened = parser.parseFunctionImportResult(stream("com/sap/mobile/lib/parser/soheaders-feed.json"),
				functions.get(2), schema);
		assertEquals("SOHeaders", opened.get(1).getCollectionId());
		assertEquals("2", opened.get(1).getPropertyValue("OrderId"));
	}

	@Test
	public void entryRequestBodiesAndDocumentsParseBack() throws Exception {
		List<IODataEntry> xmlEntries = parser.parseODataEntries(stream("com/sap/mobile/lib/parser/soheaders-feed.xml"), "SOHeaders", schema);
		// This is the first inline SOItems entry expanded under the first header.
		IODataEntry item = xmlEntries.get(0).getRelatedDataLinks().get(0).getInlineEntries().get(0);

		// SAX decodes "&amp;lt;" once: the text is "&lt;", and it survives a build and a parse
		assertEquals("Pump &lt;small&gt; & valve", item.getPropertyValue("Description"));
		// Passing null for the property selection builds all properties, as the later Quantity
		// check shows.
		String itemXml = parser.buildODataEntryRequestBody(item, null, schema, IParser.FORMAT_XML);
		assertTrue(itemXml, itemXml.contains("<atom:content type=\"application/xml\">"));
		IODataEntry itemBack = parser.parseODataEntries(itemXml, "SOItems", schema).get(0);
		assertEquals("Pump &lt;small&gt; & valve", itemBack.getPropertyValue("Description"));
		// Decimal text passes through unchanged, including its three decimal places.
		assertEquals("2.000", itemBack.getPropertyValue("Quantity"));

		// XML entry -> JSON body: typed from m:type and the schema, nulls as JSON null
		String json = parser.buildODataEntryRequestBody(xmlEntries.get(1), null, schema, IParser.FORMAT_JSON);
		assertTrue(json, json.contains("\"DocumentDate\":null"));
		json = parser.buildODataEntryRequestBody(xmlEntries.get(0), null, schema, IParser.FORMAT_JSON);
		// 2014-03-05T00:00:00 UTC is 1393977600 seconds after the epoch, written in milliseconds
		// in the JSON date form. The key and type properties come before the date.
		assertTrue(json, json.startsWith("{\"OrderId\":\"1\",\"DocumentType\":\"TA\",\"DocumentDate\":\"/Date(1393977600000)/\""));
		IODataEntry jsonBack = parser.parseODataEntries(json, "SOHeaders", schema).get(0);
		// Parsing back turns the JSON date into Edm.DateTime text again.
		assertEquals("2014-03-05T00:00:00", jsonBack.getPropertyValue("DocumentDate"));
		assertEquals("150.00", jsonBack.getPropertyValue("OrderValue"));

		// JSON entry -> XML body with selected properties
		IODataEntry jsonEntry = parser.parseODataEntries(text("com/sap/mobile/lib/parser/soheaders-feed.json"), "SOHeaders", schema).get(0);
		// The selection mixes a d-prefixed name and a bare name separated by a comma and a space.
		// Unselected properties such as Currency are left out of the body.
		String xml = parser.buildODataEntryRequestBody(jsonEntry, "d:OrderId, DocumentDate", schema, IParser.FORMAT_XML);
		IODataEntry xmlBack = parser.parseODataEntries(xml, "SOHeaders", schema).get(0);
		assertEquals("2014-03-05T00:00:00", xmlBack.getPropertyValue("DocumentDate"));
		assertEquals("1", xmlBack.getPropertyValue("OrderId"));
		assertNull(xmlBack.getPropertyValue("Currency"));
		String nullXml = parser.buildODataEntryRequestBody(xmlEntries.get(1), "DocumentDate", schema, IParser.FORMAT_XML);
		// A selected null property is written with m:null set to true, not dropped.
		assertTrue(nullXml, nullXml.contains("<d:DocumentDate m:null=\"true\">"));

		// buildODataDocument output parses as a generic document rooted at atom:entry, and
		// wrapping it in an ODataEntry recovers the entry's id.
		IParserDocument document = parser.parse(parser.buildODataDocument(xmlEntries.get(0)));
		assertEquals("atom:entry", document.getElementName());
		assertEquals(BASE + "SOHeaders('1')", new ODataEntry((ParserDocument) document, schema).getId());
	}

	@Test
	public void linksAndSchemaLookupsResolve() {
		// A path starting with a slash replaces the base path but keeps scheme, host and port.
		// Here the base path is the same, so only the host part is reused.
		assertEquals("http://h:80/sap/opu/odata/x/SOItems",
				ParserDocument.resolveUrl("http://h:80/sap/opu/odata/x/", "/sap/opu/odata/x/SOItems"));
		assertEquals("http://h:80/SOItems", ParserDocument.resolveUrl("http://h:80", "/SOItems"));
		// A relative name is appended to the base with a slash added when the base lacks one.
		assertEquals("http://h:80/x/SOItems", ParserDocument.resolveUrl("http://h:80/x", "SOItems"));
		// An unknown association set reads as null rather than throwing.
		assertNull(schema.getAssociationSet("ZSALESORDERXX_SRV.Unknown"));
		// nullable keeps the children that lack the attribute; no values leave the matches as they are
		String[] entityTypes = { "edmx:DataServices", "Schema", "EntityType" };
		assertEquals(schema.getChildDocuments(entityTypes).size(),
				schema.getChildDocumentsWithAttribute("Nullable", "false", true, entityTypes).size());
		schema.setAttributes(Collections.<String>emptyList(), "edmx:DataServices", "Schema", "EntityType", "Property", "Name");
		assertEquals("OrderId", schema.getEntityTypeForCollection("SOHeaders").getProperties().get(0).getName());
		// An association end is found by its role name, and its collection id comes from the
		// schema's association set.
		assertEquals("SOItems", schema.getAssociationSet("ZSALESORDERXX_SRV.SOHeader_SOItems")
				.getAssociationEnd("ToRole_SOHeader_SOItems").getCollectionId());
		try {
			// A service document has no entries, so parsing it as a feed throws ParserException.
			parser.parseODataEntries(text(SERVICE), "SOHeaders", schema);
			fail("a service document is no feed");
		} catch (ParserException expected) {
		}
	}

	@Test
	public void openSearchTemplatesFillIn() throws Exception {
		// The template has a mandatory searchTerms parameter and an optional count parameter,
		// marked by the question mark.
		IODataOpenSearchDescription description = parser.parseODataOpenSearchDescription(
				"<OpenSearchDescription xmlns=\"http://a9.com/-/spec/opensearch/1.1/\"><ShortName>Orders</ShortName>"
						+ "<Url type=\"application/atom+xml\" template=\"SOHeaders?search={searchTerms}&amp;$top={count?}\"/>"
						+ "</OpenSearchDescription>", "SOHeaders", serviceDocument);
		IODataURL url = description.getUrls().get(0);
		// Parameter names come without braces or the optional marker, in template order.
		assertEquals(Arrays.asList("searchTerms", "count"), url.getTemplateParameters());
		// The space in the search term becomes a plus sign, the escaped ampersand reads as a plain
		// ampersand, and the missing optional count is filled with nothing.
		assertEquals("SOHeaders?search=big+pump&$top=", url.getUrlFromTemplate(Collections.singletonMap("searchTerms", "big pump")));
		try {
			// Leaving out the mandatory searchTerms throws, even though another value is given.
			url.getUrlFromTemplate(Collections.singletonMap("count", "5"));
			fail("searchTerms is mandatory");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void complexAndTimePropertiesReadFromJson() throws Exception {
		// This schema is parsed without a service document, which is why null is passed.
		IODataSchema customers = parser.parseODataSchema("<edmx:Edmx Version=\"1.0\" xmlns:edmx=\"http://schemas.microsoft.com/ado/2007/06/edmx\">"
				+ "<edmx:DataServices><Schema Namespace=\"NS\" xmlns=\"http://schemas.microsoft.com/ado/2008/09/edm\">"
				+ "<ComplexType Name=\"Address\"><Property Name=\"City\" Type=\"Edm.String\"/><Property Name=\"Street\" Type=\"Edm.String\"/>"
				+ "</ComplexType><EntityType Name=\"Customer\"><Key><PropertyRef Name=\"Id\"/></Key><Property Name=\"Id\" Type=\"Edm.String\"/>"
				+ "<Property Name=\"Opens\" Type=\"Edm.Time\"/><Property Name=\"Home\" Type=\"NS.Address\"/></EntityType>"
				+ "<EntityContainer Name=\"C\"><EntitySet Name=\"Customers\" EntityType=\"NS.Customer\"/></EntityContainer>"
				+ "</Schema></edmx:DataServices></edmx:Edmx>", null);
		IODataEntry customer = parser.parseODataEntries("{\"d\":{\"__metadata\":{\"uri\":\"http://h/Customers('1')\"},\"Id\":\"1\","
				+ "\"Opens\":\"PT1.5S\",\"Home\":{\"__metadata\":{\"type\":\"NS.Address\"},\"City\":\"Walldorf\",\"Street\":null}}}",
				"Customers", customers).get(0);
		assertEquals("1", customer.getPropertyValue("Id"));
		// Edm.Time PT1.5S parses to 1500, that is, 1.5 seconds counted in milliseconds.
		assertEquals(Long.valueOf(1500), customer.getPropertyValueParsed("Opens"));
		// Index 2 is Home, the third property after Id and Opens. Its child City is read from the
		// nested JSON object.
		assertEquals("Walldorf", customer.getSAPSearchablePropertiesData().get(2).getChildPropertyData("City").getValue());
	}

	@Test
	public void documentsSerializeTogetherInOneObjectStream() throws Exception {
		IODataEntry xmlEntry = parser.parseODataEntries(text("com/sap/mobile/lib/parser/soheaders-feed.xml"), "SOHeaders", schema).get(0);
		// neither collection id nor cache timestamp set
		ODataEntry bare = new ODataEntry((ParserDocument) parser.parse(parser.buildODataDocument(xmlEntry)), schema);
		// never accessed, so not materialized
		IODataEntry jsonEntry = parser.parseODataEntries(text("com/sap/mobile/lib/parser/soheaders-feed.json"), "SOHeaders", schema).get(1);
		IODataServiceDocument jsonDocument = parser.parseODataServiceDocument("{\"d\":{\"EntitySets\":[\"SOHeaders\",\"SOItems\"]}}");
		// The file goes in the application's files directory and is deleted at the end.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "documents.ser");
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
		// Several kinds of object share one stream, and the final string shows that the reads stay
		// in step after every object.
		for (Object object : Arrays.asList(serviceDocument, bare, jsonEntry, jsonDocument, "end")) {
			out.writeObject(object);
		}
		out.close();

		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		IODataServiceDocument serviceBack = (IODataServiceDocument) in.readObject();
		// The deserialized service document still reaches its schema, so the link between them
		// survives serialization.
		assertEquals("SOItems", serviceBack.getSchema().getTargetCollectionIdForNavigationProperty("SOHeaders", "SOItems"));
		IODataEntry bareBack = (IODataEntry) in.readObject();
		// The schema is set on the read entry before its keys are asked for, since the key names
		// come from the schema's entity type.
		bareBack.setSchema(schema);
		assertEquals(Collections.singletonMap("OrderId", "1"), bareBack.getKeyPropertyValues());
		IODataEntry jsonBack = (IODataEntry) in.readObject();
		// The entry was never accessed before it was written, and it still carries its properties
		// after reading.
		assertEquals("C2", jsonBack.getPropertyValue("CustomerId"));
		assertEquals("SOItems", ((IODataServiceDocument) in.readObject()).getAllCollections().get(1).getId());
		assertEquals("end", in.readObject());
		in.close();
		file.delete();
	}

	@Test
	public void documentsPersistThroughWriterAndReader() throws Exception {
		IODataEntry xmlEntry = parser.parseODataEntries(text("com/sap/mobile/lib/parser/soheaders-feed.xml"), "SOHeaders", schema).get(0);
		ODataEntry bare = new ODataEntry((ParserDocument) parser.parse(parser.buildODataDocument(xmlEntry)), schema);
		IODataOpenSearchDescription description = parser.parseODataOpenSearchDescription("<OpenSearchDescription"
				+ " xmlns=\"http://a9.com/-/spec/opensearch/1.1/\"><Url template=\"SOHeaders?search={searchTerms}\"/></OpenSearchDescription>", null, null);
		// Every object is written to one writer and read back in the same order from one reader,
		// so each read must consume exactly its own part.
		StringWriter persisted = new StringWriter();
		BufferedWriter writer = new BufferedWriter(persisted);
		// without a base URL
		parser.parseODataServiceDocument("{\"d\":{\"EntitySets\":[\"SOHeaders\"]}}").getAllCollections().get(0).write(writer);
		description.getUrls().get(0).write(writer);
		bare.write(writer);
		parser.parseODataEntries(text("com/sap/mobile/lib/parser/soheaders-feed.json"), "SOHeaders", schema).get(1).write(writer);
		writer.close();

		BufferedReader reader = new BufferedReader(new StringReader(persisted.toString()));
		// The collection and the URL are read only to move the reader past their parts.
		new ODataCollection().read(reader);
		new ODataURL().read(reader);
		ODataEntry bareBack = new ODataEntry(schema);
		bareBack.read(reader);
		// The entry was written without a collection id, yet after reading with the schema it
		// reports SOHeaders.
		assertEquals("SOHeaders", bareBack.getCollectionId());
		ODataEntry jsonBack = new ODataEntry(schema);
		jsonBack.read(reader);
		assertEquals("C2", jsonBack.getPropertyValue("CustomerId"));
	}
}
