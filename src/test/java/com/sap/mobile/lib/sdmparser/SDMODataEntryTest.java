/*
 * Checks the parser's entry model on resources shipped with the tests. Before each test the
 * service document and metadata are parsed into one schema, which the JSON and XML parsers then
 * use to type values and resolve collections and labels. The tests cover feeds and single entries,
 * lookup of properties by attribute, complex properties under an inline schema, the write/read
 * round trip and direct value updates.
 */
package com.sap.mobile.lib.sdmparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sap.mobile.lib.parser.IODataEntry;
import com.sap.mobile.lib.parser.IODataProperty;
import com.sap.mobile.lib.parser.IODataSchema;
import com.sap.mobile.lib.parser.IParser;
import com.sap.mobile.lib.parser.ODataParser;
import com.sap.mobile.lib.parser.ParserDocument;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.List;
import java.util.Scanner;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SDMODataEntryTest {

	/**
	 * The service root that the shipped entries' ids start with; filter URLs are built from it.
	 */
	static final String BASE = "http://localhost:8080/sap/opu/odata/sap/ZSALESORDERXX_SRV/";

	private final IParser parser = new ODataParser();
	private IODataSchema schema;

	static String text(String resource) {
		// The \A delimiter matches only at the start of input, so next returns the whole resource
		// as one token; a missing resource gives a null stream, and the Scanner constructor
		// throws.
		return new Scanner(SDMODataEntryTest.class.getClassLoader().getResourceAsStream(resource), "UTF-8")
				.useDelimiter("\\A").next();
	}

	@Before
	public void parseShippedDocuments() throws Exception {
		// The service document is parsed first because the schema parse takes it as its second
		// argument.
		schema = parser.parseODataSchema(text("com/selraro/salesorderxx/v1/ZSALESORDERXX_SRV_metadata.xml"),
				parser.parseODataServiceDocument(text("com/selraro/salesorderxx/v1/ZSALESORDERXX_SRV_servicedocument.xml")));
	}

	@Test
	public void jsonEntriesMaterializeAndDeriveTheirCollection() throws Exception {
		List<IODataEntry> entries = new JSONParser().parseODataEntries(text("com/sap/mobile/lib/parser/soheaders-feed.json"), null, schema);
		IODataEntry second = entries.get(1);
		// "DocumentDate":null is left out, the collection comes from the id
		assertNull(second.getPropertyValue("DocumentDate"));
		// Values are parsed by the Edm type in the schema, so the decimal keeps its scale: 0.50,
		// not 0.5.
		assertEquals(new BigDecimal("0.50"), second.getPropertyValueParsed("OrderValue"));
		assertTrue(second.getRelatedDataLinks().isEmpty());
		// The filter URL is the collection URL plus an equality filter on the key, OrderId '1'
		// here.
		assertEquals(BASE + "SOHeaders?$filter=OrderId eq '1'", entries.get(0).getFilterUrl());
		// The cache timestamp belongs to one entry; setting it on the first leaves the second
		// null.
		entries.get(0).setCacheTimestamp(5L);
		assertNull(second.getCacheTimestamp());
		// Even without a schema or collection a single entry parses, including null properties and
		// a nested object with empty metadata.
		assertEquals("2", new JSONParser().parseODataEntry("{\"d\":{\"OrderId\":\"2\",\"CustomerId\":null,"
				+ "\"Home\":{\"__metadata\":{},\"Street\":null}}}", null, null).get(0).getPropertyValue("OrderId"));
		IODataEntry xmlEntry = parser.parseODataFeed(text("com/sap/mobile/lib/parser/soheaders-feed.xml"), "SOHeaders", schema).getEntries().get(0);
		// Wrapping the XML entry together with the schema resolves the target collection of its
		// navigation link.
		assertEquals("SOItems", new SDMODataEntry((ParserDocument) xmlEntry, schema).getRelatedDataLinks().get(0).getTargetCollectionId());

		TimeZone zone = TimeZone.getDefault();
		// The default time zone is JVM-wide, so it is swapped for a zone with a non-zero offset
		// and restored in finally.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			// A value without an offset is shown without one and is not shifted by the default
			// zone.
			assertEquals("2014-03-05T00:00:00", entries.get(0).getPropertyValue("DocumentDate"));
			JsonObject d = JsonParser.parseString(text("com/sap/mobile/lib/parser/soheader-entry.json")).getAsJsonObject().getAsJsonObject("d");
			// A DocumentDate that carries an offset part makes the output carry an explicit +0000
			// zone.
			d.addProperty("DocumentDate", "/Date(1394064000000+0060)/");
			assertEquals("2014-03-06T00:00:00+0000", new SDMODataEntry(d).getPropertyValue("DocumentDate"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void propertiesWithAttributeCarryTheEntryValues() throws Exception {
		IODataEntry entry = new JSONParser().parseODataEntries(text("com/sap/mobile/lib/parser/soheader-entry.json"), "SOHeaders", schema).get(0);
		// Matches properties whose sap:label attribute in the schema equals the given text;
		// exactly one does here.
		List<IODataProperty> currency = entry.getPropertiesDataWithAttribute("sap:label", "Document Currency");
		assertEquals(1, currency.size());
		assertEquals("USD", currency.get(0).getValue());
		// Counts the properties the schema marks for display in lists, nine for this entity.
		assertEquals(9, entry.getGPVisibleInListPropertiesData().size());

		// Minimal inline metadata: a Customers set whose Home property has the complex type
		// Address, with City as its only property.
		String metadata = "<edmx:Edmx Version=\"1.0\" xmlns:edmx=\"http://schemas.microsoft.com/ado/2007/06/edmx\""
				+ " xmlns:sap=\"http://www.sap.com/Protocols/SAPData\"><edmx:DataServices>"
				+ "<Schema Namespace=\"NS\" xmlns=\"http://schemas.microsoft.com/ado/2008/09/edm\">"
				+ "<ComplexType Name=\"Address\"><Property Name=\"City\" Type=\"Edm.String\"/></ComplexType>"
				+ "<EntityType Name=\"Customer\"><Key><PropertyRef Name=\"Id\"/></Key><Property Name=\"Id\" Type=\"Edm.String\"/>"
				+ "<Property Name=\"Home\" Type=\"NS.Address\" sap:label=\"Home\"/></EntityType>"
				+ "<EntityContainer Name=\"C\"><EntitySet Name=\"Customers\" EntityType=\"NS.Customer\"/></EntityContainer>"
				+ "</Schema></edmx:DataServices></edmx:Edmx>";
		SDMODataEntry customer = new SDMODataEntry(JsonParser.parseString("{\"__metadata\":{\"uri\":\"" + BASE + "Customers('1')\"},"
				+ "\"Id\":\"1\",\"Home\":{\"__metadata\":{\"type\":\"NS.Address\"},\"City\":\"Walldorf\",\"Street\":null}}").getAsJsonObject());
		IODataSchema customers = parser.parseODataSchema(metadata, null);
		// The schema is attached after construction; the label lookup below needs it.
		customer.setSchema(customers);
		IODataProperty home = customer.getPropertiesDataWithAttribute("sap:label", "Home").get(0);
		// City is reached as a child of the complex property.
		assertEquals("Walldorf", home.getChildPropertyData("City").getValue());
		// A results array holding one object yields one complex entry for Home of type NS.Address.
		assertEquals(1, new JSONParser().parseComplexEntry("{\"d\":{\"results\":[{\"City\":\"Walldorf\",\"Street\":null}]}}",
				"Home", customers, "NS.Address").size());
	}

	@Test
	public void entriesKeepWhatIsPutAndWritten() throws Exception {
		SDMODataEntry entry = (SDMODataEntry) new JSONParser().parseODataEntries(text("com/sap/mobile/lib/parser/soheader-entry.json"), null, schema).get(0);
		StringWriter out = new StringWriter();
		BufferedWriter writer = new BufferedWriter(out);
		// write goes through a BufferedWriter, so the writer is flushed before the StringWriter is
		// read.
		entry.write(writer);
		writer.flush();
		SDMODataEntry restored = new SDMODataEntry();
		restored.read(new BufferedReader(new StringReader(out.toString())));
		// The collection id survives the round trip.
		assertEquals("SOHeaders", restored.getCollectionId());

		// Written with a d: prefix, read back by the bare name.
		restored.putPropertyValue("d:Note", "rush", false);
		assertEquals("rush", restored.getPropertyValue("Note"));
		// PT1.5S is 1.5 seconds, returned as 1500 milliseconds.
		assertEquals(1500, restored.parseEdmTime("PT1.5S"));
	}
}
