/*
 * Turns OData JSON responses, whose payload sits under the "d" member, into parser entry objects
 * using Gson. Feeds and single entries are either handed whole to the SDMODataEntry constructor or
 * walked member by member through populateODataEntry, which sorts members into plain values,
 * complex values and deferred navigation links. The two function-import methods first build plain
 * entries, then wrap the sub-document stored under the function import name in an
 * SDMODataReturnTypeEntry whose schema holds one property typed by the requested complex type.
 * Several methods catch every exception, print it and return an empty or partly filled list, or
 * null, while parseODataEntries and parseComplexEntry let parse failures reach the caller.
 */
package com.sap.mobile.lib.sdmparser;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sap.mobile.lib.parser.IODataComplexType;
import com.sap.mobile.lib.parser.IODataEntry;
import com.sap.mobile.lib.parser.IODataLink;
import com.sap.mobile.lib.parser.IODataProperty;
import com.sap.mobile.lib.parser.IODataSchema;
import com.sap.mobile.lib.parser.IODataServiceDocument;
import com.sap.mobile.lib.parser.IParserDocument;
import com.sap.mobile.lib.parser.ODataComplexType;
import com.sap.mobile.lib.parser.ODataLink;
import com.sap.mobile.lib.parser.ODataProperty;
import com.sap.mobile.lib.parser.ODataServiceDocument;
import com.sap.mobile.lib.parser.ParserException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

/*
 * This class is responsible to parse various OData Entries. It parses single
 * entry as well as collection of OData entries
 */
@Deprecated
public class JSONParser {
	protected static String JSON_TAG_DEFERRED = "__deferred";
	protected static String JSON_TAG_METADATA = "__metadata";
	/**
	 * "d" is looked up first by every method here, so input without it fails in each of them.
	 */
	protected static String JSON_TAG_D = "d";
	protected static String JSON_TAG_RESULTS = "results";
	protected static String JSON_TAG_DELTA = "__delta";
	protected static String JSON_TAG_URI = "uri";
	protected static String JSON_TAG_TYPE = "type";
	

	/*
	 * Parses the OData entries of a feed, or a single OData entry
	 */
	protected List<IODataEntry> parseODataEntries(String entriesJson,
			String collectionId, IODataSchema schema) throws ParserException {
		List<IODataEntry> resultList = new ArrayList<IODataEntry>();

		JsonParser jp = new JsonParser();
		// The top-level JSON must be an object; an array or primitive makes getAsJsonObject throw,
		// and nothing here catches it.
		JsonObject feedObject = jp.parse(entriesJson).getAsJsonObject();

		JsonObject dObject = feedObject.get(JSON_TAG_D).getAsJsonObject();
		// Gson returns null when "results" is absent, which is how a single entry is told apart
		// from a feed.
		JsonArray entries = dObject.getAsJsonArray(JSON_TAG_RESULTS);

		// For input such as {"d":{"Name":"x"}} there is no "results" array, so the list holds one
		// entry built from the "d" object itself.
		if (entries != null) {
			for (int i = 0; i < entries.size(); i++) {
				JsonObject properties = entries.get(i).getAsJsonObject();
				SDMODataEntry oDataEntry = new SDMODataEntry(properties);
				oDataEntry.setCollectionId(collectionId);
				oDataEntry.setSchema(schema);
				resultList.add(oDataEntry);
			}
		} else {
			SDMODataEntry oDataEntry = new SDMODataEntry(dObject);
			oDataEntry.setCollectionId(collectionId);
			oDataEntry.setSchema(schema);
			resultList.add(oDataEntry);
		}
		return resultList;
	}

	protected IODataServiceDocument parseODataServiceDocument(String serviceDocumentJson) {
		JsonParser jp = new JsonParser();
		IODataServiceDocument serviceDoc = null;
		// Malformed JSON or a missing "d" is printed and null is returned, so callers have to
		// check for null.
		try {
			JsonObject jsonObject = jp.parse(serviceDocumentJson)
					.getAsJsonObject();

			JsonObject dObject = jsonObject.get(JSON_TAG_D).getAsJsonObject();
			serviceDoc = new ODataServiceDocument(dObject);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return serviceDoc;

	}

	protected List<IODataEntry> parseODataEntry(String entryJson,
			String collectionId, IODataSchema schema) {
		List<IODataEntry> resultList = new ArrayList<IODataEntry>();

		JsonParser jParser = new JsonParser();

		try {
			// Here "d" itself may be an array of entries or one entry object, unlike
			// parseODataEntries, which looks for a "results" array.
			JsonElement entryElement = jParser.parse(entryJson)
					.getAsJsonObject().get(JSON_TAG_D);
			// Without "d" the element is null, and the resulting NullPointerException is caught
			// below, giving an empty list.
			if (entryElement.isJsonArray()) {
				// If the result is array of entries then traverse individually
				for (int i = 0; i < ((JsonArray) entryElement).size(); i++) {
					SDMODataEntry oDataEntry = new SDMODataEntry();
					populateODataEntry(oDataEntry, ((JsonArray) entryElement)
							.get(i).getAsJsonObject());
					resultList.add(oDataEntry);
				}
			} else {
				SDMODataEntry oDataEntry = new SDMODataEntry();
				populateODataEntry(oDataEntry,
						entryElement.getAsJsonObject());
				resultList.add(oDataEntry);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return resultList;
	}

	/**
	 * The __metadata uri becomes the id and its type the title. A nested object holding __metadata
	 * is a complex property, and one holding __deferred is a navigation link. Other nested objects
	 * are dropped, and so are JSON nulls and arrays. Every remaining value is stored as text.
	 */
	protected void populateODataEntry(SDMODataEntry oDataEntry,
			JsonObject properties) {
		Set<Entry<String, JsonElement>> propertiesSet = properties.entrySet();
		Iterator<Entry<String, JsonElement>> iterator = propertiesSet
				.iterator();
		while (iterator.hasNext()) {
			Entry<String, JsonElement> property = iterator.next();
			// The key is compared ignoring case, so "__METADATA" is treated the same way.
			if (property.getKey().equalsIgnoreCase(JSON_TAG_METADATA)) {
				// A __metadata object without "uri" or "type" makes get return null and
				// getAsString throw, which ends the whole walk.
				oDataEntry.putId(property.getValue().getAsJsonObject()
						.get(JSON_TAG_URI).getAsString());
				oDataEntry.setTitle(property.getValue().getAsJsonObject()
						.get(JSON_TAG_TYPE).getAsString());
			} else {
				if (property.getValue().isJsonObject()) {
					String propertyName = property.getKey();
					JsonObject nestedObject = property.getValue().getAsJsonObject();
					// __metadata is tested before __deferred, so an object carrying both is taken
					// as a complex property.
					if (nestedObject.has(JSON_TAG_METADATA)) {
						// Complex property
						Set<Entry<String, JsonElement>> complexPropertiesSet = nestedObject
								.entrySet();
						Iterator<Entry<String, JsonElement>> complexIterator = complexPropertiesSet
								.iterator();
						while (complexIterator.hasNext()) {
							Entry<String, JsonElement> entry = complexIterator
									.next();
							// Members of the complex value are stored under the outer property
							// name and their own key; nested objects or arrays inside it are
							// skipped.
							if (!entry.getKey().equalsIgnoreCase(
									JSON_TAG_METADATA) && entry.getValue().isJsonPrimitive()) {
								oDataEntry.putComplexPropertyValue(entry
										.getValue().getAsString(),
										propertyName, entry.getKey());
							}
						}
					} else if (nestedObject.has(JSON_TAG_DEFERRED)) {
						JsonObject linkObj = nestedObject.get(JSON_TAG_DEFERRED)
								.getAsJsonObject();
						String href = linkObj.get(JSON_TAG_URI).getAsString();
						IODataLink link = new ODataLink();
						// putAttribute takes the value first and the attribute name second, so the
						// link gets href set to the deferred uri and title set to the property
						// name.
						link.putAttribute(href, "href");
						link.putAttribute(propertyName, "title");
						oDataEntry.putDocument(link.getDocument());
					}
				} else if (property.getValue().isJsonPrimitive()) {
					// Only scalars: getAsString throws for a JSON null and for arrays with other
					// than one element.
					oDataEntry.putPropertyValue(property.getKey(), property
							.getValue().getAsString());
				}
			}
		}
	}

	protected List<IODataEntry> parseFunctionImportComplexType(
			String entryJson, String functionImport, IODataSchema schema,
			String returnType) {

		List<IODataEntry> resultList = new ArrayList<IODataEntry>();
		try {
			// Collection id and schema are not needed for this intermediate entry. An empty result
			// makes get(0) throw, which the catch turns into an empty list.
			IODataEntry oDataEntry = parseODataEntry(entryJson, null, null)
					.get(0);
			SDMODataReturnTypeEntry complexEntry = new SDMODataReturnTypeEntry(
					true);
			// A null schema throws here, and the catch below prints it and returns an empty list.
			IODataComplexType complexType = schema
					.getComplexType(returnType);
			if (complexType == null) {
				throw new IllegalArgumentException(
						"Argument 'schema' must contain the valid Complex Type description for the return Complex Type");
			}
			String typeName = complexType.getName();
			if (typeName == null) {
				throw new IllegalArgumentException(
						"Argument 'schema' must contain the valid Complex Type description for the return Complex Type");
			}
			// The single schema property is named after the complex type and typed with
			// returnType, so the wrapper describes exactly one complex value.
			List<IODataProperty> properties = new ArrayList<IODataProperty>();
			IODataProperty property = new ODataProperty();
			property.putAttribute(typeName, "Name");
			property.putAttribute(returnType, "Type");
			properties.add(property);
			complexEntry
					.setSchema(new SDMODataReturnTypeEntry.SDMODataReturnSchema(
							properties, (ODataComplexType) complexType));
			// For {"d":{"GetX":{"__metadata":{...},"A":"1"}}}, populateODataEntry stored A under
			// the complex property GetX, and this call fetches that GetX sub-document.
			IParserDocument document = oDataEntry.getPropertiesDocument()
					.getDocument(functionImport);
			complexEntry.putDocument(document);

			resultList.add(complexEntry);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultList;
	}

	protected List<IODataEntry> parseComplexEntry(String complexEntryJson,
			String functionImport, IODataSchema schema, String returnType) {
		List<IODataEntry> resultList = new ArrayList<IODataEntry>();
		List<IODataEntry> complexEntries = new ArrayList<IODataEntry>();
		JsonParser jParser = new JsonParser();

		// Parsing sits outside the try, so malformed JSON or a missing "d" reaches the caller as a
		// runtime exception.
		JsonElement jsonEntity = jParser.parse(complexEntryJson)
				.getAsJsonObject().get(JSON_TAG_D).getAsJsonObject()
				.get(JSON_TAG_RESULTS);

		// A missing or non-array "results" leaves complexEntries empty, and the method then
		// returns an empty list without ever consulting the schema.
		if (jsonEntity != null && jsonEntity.isJsonArray()) {
			JsonArray complexEntryObjs = jsonEntity.getAsJsonArray();

			for (int i = 0; i < complexEntryObjs.size(); i++) {
				SDMODataEntry entry = new SDMODataEntry();
				populateComplexEntry(complexEntryObjs.get(i).getAsJsonObject(),
						entry, functionImport);
				complexEntries.add(entry);
			}

		}
		// The schema checks run once per entry inside the loop; the first failure stops the loop
		// but keeps the wrappers already added to resultList.
		try {

			Iterator<IODataEntry> iterator = complexEntries.iterator();

			while (iterator.hasNext()) {
				IODataEntry ioDataEntry = iterator.next();

				SDMODataReturnTypeEntry complexEntry = new SDMODataReturnTypeEntry(
						true);

				// The same returnType is looked up again on each pass, so every wrapper gets its
				// own schema object built from the same complex type.
				IODataComplexType complexType = schema
						.getComplexType(returnType);
				if (complexType == null) {
					throw new IllegalArgumentException(
							"Argument 'schema' must contain the valid Complex Type description for the return Complex Type");
				}
				String typeName = complexType.getName();
				if (typeName == null) {
					throw new IllegalArgumentException(
							"Argument 'schema' must contain the valid Complex Type description for the return Complex Type");
				}
				List<IODataProperty> properties = new ArrayList<IODataProperty>();
				IODataProperty property = new ODataProperty();
				property.putAttribute(typeName, "Name");
				property.putAttribute(returnType, "Type");
				properties.add(property);
				complexEntry
						.setSchema(new SDMODataReturnTypeEntry.SDMODataReturnSchema(
								properties, (ODataComplexType) complexType));
				IParserDocument document = ioDataEntry
						.getPropertiesDocument().getDocument(functionImport);
				complexEntry.putDocument(document);

				resultList.add(complexEntry);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return resultList;
	}

	// This function populates the complex entry to Object
	private void populateComplexEntry(JsonElement jsonElement,
			SDMODataEntry oDataEntry, String functionImport) {
		Set<Entry<String, JsonElement>> propertiesSet = jsonElement
				.getAsJsonObject().entrySet();
		Iterator<Entry<String, JsonElement>> iterator = propertiesSet
				.iterator();
		while (iterator.hasNext()) {
			Entry<String, JsonElement> property = iterator.next();
			// This method runs outside parseComplexEntry's try, so a __metadata without "type"
			// propagates a NullPointerException to its caller.
			if (property.getKey().equalsIgnoreCase(JSON_TAG_METADATA)) {
				String complexEntityType = property.getValue().getAsJsonObject()
						.get(JSON_TAG_TYPE).getAsString();
				// Only the text up to the first dot is cut, so "NS.Address" becomes "Address" and
				// "A.B.C" becomes "B.C".
				if (complexEntityType.contains(".")) {
					complexEntityType = complexEntityType
							.substring(complexEntityType.indexOf(".") + 1);
				}
			} else if (property.getValue().isJsonPrimitive()) {
				// Every member except __metadata, JSON nulls and arrays is stored as text under the
				// function import name, keyed by the member name.
				oDataEntry.putComplexPropertyValue(property.getValue()
						.getAsString(), functionImport, property.getKey());
			}
		}

	}

}
