/*
 * Reuses ODataAssociation for an association set element: Name and End lookups work the same way,
 * only the element name differs, and getAssociation adds the reference to the association the set
 * is based on.
 */
package com.sap.mobile.lib.parser;

/**
 * This class provides access to a Data Service Association Set.
 * 
 * 
 */
public class ODataAssociationSet extends ODataAssociation implements
		IODataAssociationSet {

	/**
	 * Constructor method - creates new empty instance.
	 */
	public ODataAssociationSet() {
		// The parent's String constructor names the element "AssociationSet" instead of
		// "Association".
		super("AssociationSet");
	}

	/**
	 * Constructor method - creates new instance from document type.
	 *
	 * @param route
	 * @param value
	 */
	protected ODataAssociationSet(int[] route, String[] value) {
		super(route, value);
	}

	/**
	 * Constructor method - creates new instance from document type.
	 *
	 * @param document
	 */
	public ODataAssociationSet(ParserDocument document) {
		super(document);
	}

	@Override
	public String getAssociation() {
		// This reads the Association attribute of the set element.
		return getAttribute("Association");
	}

}
