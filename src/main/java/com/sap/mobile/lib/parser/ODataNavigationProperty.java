/*
 * Exposes a NavigationProperty element through its Name, Relationship and ToRole attributes, each
 * read on demand when asked for.
 */
package com.sap.mobile.lib.parser;

/**
 * Wraps a NavigationProperty element of an entity type.
 */
public class ODataNavigationProperty extends ParserDocument implements IODataNavigationProperty {

	private static final long serialVersionUID = 1L;

	public ODataNavigationProperty(ParserDocument document) {
		super(document);
	}

	@Override
	public String getName() {
		return getAttribute("Name");
	}

	@Override
	public String getRelationship() {
		return getAttribute("Relationship");
	}

	@Override
	public String getToRole() {
		return getAttribute("ToRole");
	}
}
