/*
 * Gives typed access to a Property element's attributes through the inherited getAttribute, and
 * keeps beside them a scalar value and named child properties that entry parsing fills in. Whether
 * a property is complex is decided by its Type attribute alone. Its children can be read back by
 * name, or as a list in the order they were put.
 */
package com.sap.mobile.lib.parser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps a Property element of an entity type or complex type. The value and the child properties
 * are filled in from an entry (see ODataEntry.getPropertiesData) and are not part of the document.
 */
public class ODataProperty extends ParserDocument implements IODataProperty {

	private static final long serialVersionUID = 1L;

	protected String value;

	/**
	 * Child properties of a complex property by name, in the order they were put.
	 */
	protected Map<String, IODataProperty> childProperties = new LinkedHashMap<String, IODataProperty>();

	public ODataProperty() {
		super("Property");
	}

	public ODataProperty(ParserDocument document) {
		super(document);
	}

	@Override
	public String getName() {
		return getAttribute("Name");
	}

	@Override
	public String getType() {
		return getAttribute("Type");
	}

	@Override
	public String getLabel() {
		// The attribute is looked up as prefix:label, where the prefix is the one the document
		// maps to the SAPData namespace URI.
		return getAttribute(prefixMapping.get("http://www.sap.com/Protocols/SAPData") + ":label");
	}

	/**
	 * Every type outside the "Edm." namespace is taken as a complex type.
	 */
	@Override
	public boolean isComplex() {
		String type = getType();
		// A property with no Type attribute is never complex.
		return type != null && !type.toUpperCase().startsWith(ATTRIBUTE_VALUEPREFIX_EDMTYPE);
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public IODataProperty getChildPropertyData(String name) {
		return childProperties.get(name);
	}

	@Override
	public List<IODataProperty> getChildPropertiesData() {
		// A new list is made on each call, so callers can change it without touching the map.
		return new ArrayList<IODataProperty>(childProperties.values());
	}

	@Override
	public void putChildPropertyData(IODataProperty property) {
		// A second child with the same name replaces the first and keeps the first one's place in
		// the order.
		childProperties.put(property.getName(), property);
	}
}
