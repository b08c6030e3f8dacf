/*
 * Exposes a schema ComplexType element: the name comes from its Name attribute, and each Property
 * child is wrapped in an ODataProperty when asked for.
 */
package com.sap.mobile.lib.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a ComplexType element of a schema.
 */
public class ODataComplexType extends ParserDocument implements IODataComplexType {

	private static final long serialVersionUID = 1L;

	public ODataComplexType(ParserDocument document) {
		super(document);
	}

	@Override
	public String getName() {
		return getAttribute("Name");
	}

	@Override
	public List<IODataProperty> getProperties() {
		// Each call returns a new list of new wrappers, so changing the list leaves this element
		// untouched.
		List<IODataProperty> properties = new ArrayList<IODataProperty>();
		for (IParserDocument document : getDocuments("Property")) {
			properties.add(new ODataProperty((ParserDocument) document));
		}
		return properties;
	}
}
