/*
 * Exposes a schema EntityType element: properties and navigation properties are found by their
 * Name attribute among the Property and NavigationProperty children, and key names come from the
 * PropertyRef children under Key. Every lookup wraps the found element anew, and a name with no
 * match gives null.
 */
package com.sap.mobile.lib.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps an EntityType element of a schema. Each call gives new property objects, so values filled
 * into them by one entry are not seen by another.
 */
public class ODataEntityType extends ParserDocument implements IODataEntityType {

	private static final long serialVersionUID = 1L;

	/**
	 * Being transient, it is not serialized and is null after deserialization until setSchema is
	 * called again.
	 */
	protected transient IODataSchema schema;

	public ODataEntityType(ParserDocument document) {
		super(document);
	}

	public void setSchema(IODataSchema schema) {
		this.schema = schema;
	}

	@Override
	public IODataProperty getProperty(String name) {
		IParserDocument document = getDocumentWithAttribute("Name", name, "Property");
		return document == null ? null : new ODataProperty((ParserDocument) document);
	}

	@Override
	public List<IODataProperty> getProperties() {
		List<IODataProperty> properties = new ArrayList<IODataProperty>();
		for (IParserDocument document : getDocuments("Property")) {
			properties.add(new ODataProperty((ParserDocument) document));
		}
		return properties;
	}

	@Override
	public List<String> getKeyPropertyNames() {
		List<String> names = new ArrayList<String>();
		// Names come in the order getDocuments returns the PropertyRef elements, so a composite
		// key keeps its order, e.g. OrderID, ItemNo gives [OrderID, ItemNo].
		for (IParserDocument document : getDocuments("Key", "PropertyRef")) {
			names.add(document.getAttribute("Name"));
		}
		return names;
	}

	@Override
	public IODataNavigationProperty getNavigationProperty(String name) {
		IParserDocument document = getDocumentWithAttribute("Name", name, "NavigationProperty");
		return document == null ? null : new ODataNavigationProperty((ParserDocument) document);
	}
}
