/*
 * Checks that sales order headers and items built from parsed OData entries expose their
 * properties, entity URLs and navigation items, for both Atom and JSON fixtures. Before each test
 * the schema is rebuilt from the shipped metadata and service document, and every parse goes
 * through that one schema. Entries of the SOHeaders collection are picked by index from a payload
 * and wrapped as SOHeader objects. Payloads written from newly made orders and items are parsed
 * back to check that values, dates and exact decimal amounts survive. A few TypeConverter
 * conversions are checked at the end.
 */
package com.selraro.salesorderxx.v1.entitytypes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sap.gwpa.proxy.JavaVariableTypeConstants;
import com.sap.gwpa.proxy.TypeConverter;
import com.sap.mobile.lib.parser.IODataEntry;
import com.sap.mobile.lib.parser.IODataSchema;
import com.sap.mobile.lib.parser.IParser;
import com.sap.mobile.lib.parser.ODataParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

/**
 * Robolectric supplies the Android framework classes on the plain JVM, so library code that
 * touches Android can run here.
 */
@RunWith(RobolectricTestRunner.class)
public class SOHeaderTest {

	/**
	 * Tests compare whole entity URLs against this root, so it must stay in step with the service
	 * root that the parsed documents yield.
	 */
	static final String BASE = "http://localhost:50123/sap/opu/odata/sap/ZSALESORDERXX_SRV/";

	private final IParser parser = new ODataParser();
	private IODataSchema schema;

	/**
	 * The "\A" delimiter matches only the start of input, so next() returns the whole resource as
	 * one UTF-8 string; a missing resource gives a null stream and the Scanner constructor throws,
	 * while an empty one makes next() throw NoSuchElementException.
	 */
	static String text(String resource) {
		return new Scanner(SOHeaderTest.class.getClassLoader().getResourceAsStream(resource), "UTF-8")
				.useDelimiter("\\A").next();
	}

	static String fixture(String name) {
		return text("com/sap/mobile/lib/parser/" + name);
	}

	@Before
	public void parseShippedDocuments() throws Exception {
		// The service document is parsed first because parseODataSchema takes its result together
		// with the metadata; @Before reparses both before every test, so no test sees schema state
		// left over from another.
		schema = parser.parseODataSchema(text("com/selraro/salesorderxx/v1/ZSALESORDERXX_SRV_metadata.xml"),
				parser.parseODataServiceDocument(text("com/selraro/salesorderxx/v1/ZSALESORDERXX_SRV_servicedocument.xml")));
	}

	/**
	 * Parses in the JVM's default time zone, so the expected dates are local wall-clock times.
	 */
	static Date local(String dateTime) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime);
	}

	/**
	 * The payload may be Atom or JSON, and it is always read as entries of SOHeaders; an index
	 * past the last entry throws from List.get.
	 */
	private SOHeader header(String payload, int index) throws Exception {
		IODataEntry entry = parser.parseODataEntries(payload, "SOHeaders", schema).get(index);
		return new SOHeader(entry, parser, schema);
	}

	@Test
	public void atomFeedBecomesSalesOrdersWithInlineItems() throws Exception {
		SOHeader order = header(fixture("soheaders-feed.xml"), 0);
		assertEquals("1", order.getOrderId());
		assertEquals(local("2014-03-05 00:00:00"), order.getDocumentDate());
		assertEquals(new BigDecimal("150.00"), order.getOrderValue());
		assertEquals(BASE + "SOHeaders('1')", order.getEntityQuery().getUrl());
		List<SOItem> items = order.getSOItems();
		assertEquals(2, items.size());
		assertEquals("20", items.get(1).getItem());
		assertEquals(new BigDecimal("2.000"), items.get(0).getQuantity());
		assertEquals(BASE + "SOItems(OrderId='1',Item='10')", items.get(0).getEntityQuery().getUrl());

		SOHeader notExpanded = header(fixture("soheaders-feed.xml"), 1);
		// An entry without inline items is expected to give null here, not an empty list.
		assertNull(notExpanded.getSOItems());
		assertNull(notExpanded.getDocumentDate());
		assertEquals(BASE + "SOHeaders('2')", notExpanded.getEntityQuery().getUrl());
		// Loading from a separate SOItems feed fills the navigation items that the feed entry left
		// out.
		notExpanded.loadSOItems(fixture("soitems-feed.xml"));
		SOItem item = notExpanded.getSOItems().get(0);
		assertEquals(new BigDecimal("0.50"), item.getValue());
		assertEquals("SOItems", item.getEntry().getCollectionId());

		// the SOItem -> SOHeader navigation parses entries of SOHeaders
		item.loadSOHeader(fixture("soheader-entry.json"));
		assertEquals("SOHeaders", item.getSOHeader().getEntry().getCollectionId());
		assertEquals(local("2014-03-06 00:00:00"), item.getSOHeader().getDocumentDate());
		assertEquals("SOItems", item.getSOHeader().getEntry().getRelatedDataLinks().get(0).getTargetCollectionId());
	}

	@Test
	public void jsonFeedBecomesSalesOrdersWithInlineItems() throws Exception {
		SOHeader order = header(fixture("soheaders-feed.json"), 0);
		// the same instant as the Atom feed gives
		assertEquals(local("2014-03-05 00:00:00"), order.getDocumentDate());
		assertEquals(new BigDecimal("150.00"), order.getOrderValue());
		assertEquals(BASE + "SOHeaders('1')", order.getEntityQuery().getUrl());
		List<SOItem> items = order.getSOItems();
		assertEquals(2, items.size());
		assertEquals("10", items.get(0).getItem());
		assertNull(items.get(1).getDescription());
		// An inline item is expected to have no header until one is expanded or loaded for it.
		assertNull(items.get(0).getSOHeader());
		assertNull(header(fixture("soheaders-feed.json"), 1).getSOItems());

		// This entry expands its SOHeader inline, so the header below is readable without any load
		// call.
		IODataEntry itemEntry = parser.parseODataEntries(fixture("soitem-expanded.json"), "SOItems", schema).get(0);
		SOItem item = new SOItem(itemEntry, parser, schema);
		assertEquals(new BigDecimal("5.000"), item.getQuantity());
		assertEquals("USD", item.getSOHeader().getCurrency());
		assertEquals(BASE + "SOHeaders('2')", item.getSOHeader().getEntityQuery().getUrl());
	}

	@Test
	public void newSalesOrderPayloadsParseBack() throws Exception {
		SOHeader order = new SOHeader("7");
		order.setDocumentDate(local("2014-03-05 00:00:00"));
		order.setOrderValue(new BigDecimal("12.5"));
		order.setCurrency("EUR");

		String xml = order.getStringPayload();
		// The payload is passed as the failure message so that a mismatch prints the whole XML.
		assertTrue(xml, xml.contains("<atom:content type=\"application/xml\">"));
		SOHeader xmlBack = header(xml, 0);
		assertEquals("7", xmlBack.getOrderId());
		assertEquals(order.getDocumentDate(), xmlBack.getDocumentDate());

		String json = order.getJsonStringPayload(parser, schema, "SOHeaders");
		// 1393977600000 ms is 2014-03-05 00:00:00 UTC, the same wall-clock reading as the date set
		// above.
		assertTrue(json, json.contains("\"DocumentDate\":\"/Date(1393977600000)/\""));
		SOHeader jsonBack = header(json, 0);
		assertEquals("7", jsonBack.getOrderId());
		assertEquals(order.getDocumentDate(), jsonBack.getDocumentDate());
		// BigDecimal.equals counts scale, so "12.5" must come back with one fractional digit;
		// "12.50" would fail.
		assertEquals(new BigDecimal("12.5"), jsonBack.getOrderValue());
		assertEquals("EUR", jsonBack.getCurrency());

		// amounts keep every digit, with no exponent
		order.setOrderValue(new BigDecimal("12345678.91"));
		assertEquals(new BigDecimal("12345678.91"), header(order.getStringPayload(), 0).getOrderValue());
		SOItem item = new SOItem("7", "10");
		item.setQuantity(new BigDecimal("1234567.125"));
		item.setValue(new BigDecimal("98765432.10"));
		SOItem itemBack = new SOItem(parser.parseODataEntries(item.getStringPayload(), "SOItems", schema).get(0), parser, schema);
		assertEquals(new BigDecimal("1234567.125"), itemBack.getQuantity());
		assertEquals(new BigDecimal("98765432.10"), itemBack.getValue());
	}

	@Test
	public void edmValuesAndTypesConvert() throws Exception {
		// An empty string is expected to give FALSE, not null or an exception.
		assertEquals(Boolean.FALSE, TypeConverter.getAsBoolean(""));
		assertEquals(Boolean.TRUE, TypeConverter.getAsBoolean("true"));
		assertEquals(JavaVariableTypeConstants.DATE, TypeConverter.typeConvert("Edm.DateTimeOffset"));
	}
}
