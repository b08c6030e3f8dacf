package com.sap.mobile.lib.sdmparser;

/**
 * This class provides access to a Data Service Association Set.
 * 
 * 
 */
@Deprecated
public class SDMODataAssociationSet extends SDMODataAssociation implements
		ISDMODataAssociationSet {

	/**
	 * Constructor method - creates new empty instance.
	 */
	public SDMODataAssociationSet() {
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
	protected SDMODataAssociationSet(int[] route, String[] value) {
		super(route, value);
	}

	/**
	 * Constructor method - creates new instance from document type.
	 *
	 * @param document
	 */
	public SDMODataAssociationSet(SDMParserDocument document) {
		super(document);
	}

	@Override
	public String getAssociation() {
		// This reads the Association attribute of the set element.
		return getAttribute("Association");
	}

}
