/*
 * Reads an EntitySet element of the metadata: its Name, and capability flags taken from attributes
 * whose prefix is the one prefixMapping holds for the data protocol namespace URI. All flags
 * follow one rule, so a flag that is absent or holds any text other than false leaves the
 * capability on. isSearchable(String) applies the same rule to any attribute name the caller
 * gives.
 */
package com.sap.mobile.lib.parser;

/**
 * This class provides access to a Data Service Entity Set.
 * 
 * 
 */
public class ODataEntitySet extends ParserDocument {

	private static final long serialVersionUID = 8650200159751271381L;

	/**
	 * Constructor method - creates new empty instance.
	 */
	public ODataEntitySet() {
		// Capability flags are read from sap-prefixed attributes on this EntitySet element.
		super("EntitySet");
	}

	/**
	 * Constructor method - creates new instance from document type.
	 *
	 * @param route
	 * @param value
	 */
	protected ODataEntitySet(int[] route, String[] value) {
		super(route, value);
	}

	/**
	 * Constructor method - creates new instance from document type.
	 *
	 * @param document
	 */
	public ODataEntitySet(ParserDocument document) {
		super(document);
	}

	public String getName() {
		return getAttribute("Name");
	}

	/**
	 * Absent means true. Only "false", in any case, disables creation, and the same holds for the
	 * other flags.
	 */
	public boolean isCreatable() {
		// Example: creatable="FALSE" gives false, while "no" or "0" give true, since only a
		// case-insensitive match of "false" disables the capability.
		return !Boolean.FALSE.toString().equalsIgnoreCase(
				getAttribute(prefixMapping
						.get("http://www.sap.com/Protocols/SAPData")
						+ ":creatable"));
	}

	/**
	 * Same rule as isCreatable, applied to the updatable attribute in that namespace.
	 */
	public boolean isUpdatable() {
		return !Boolean.FALSE.toString().equalsIgnoreCase(
				getAttribute(prefixMapping
						.get("http://www.sap.com/Protocols/SAPData")
						+ ":updatable"));
	}

	public boolean isDeletable() {
		return !Boolean.FALSE.toString().equalsIgnoreCase(
				getAttribute(prefixMapping
						.get("http://www.sap.com/Protocols/SAPData")
						+ ":deletable"));
	}

	/**
	 * Unlike isSearchable(String), this builds the attribute name from the namespace prefix, so
	 * callers need not know the prefix.
	 */
	public boolean isSearchable() {
		return !Boolean.FALSE.toString().equalsIgnoreCase(
				getAttribute(prefixMapping
						.get("http://www.sap.com/Protocols/SAPData")
						+ ":searchable"));
	}

	/**
	 * Checks any named attribute with the same rule: true unless it reads "false". A null name is
	 * rejected.
	 */
	public boolean isSearchable(String searchAttributeName) {
		boolean result = true;
		// The name is used exactly as given, so an attribute in a namespace has to be passed with
		// its prefix.
		if (searchAttributeName == null) {
			throw new IllegalArgumentException(
					"Argument 'searchAttributeName' must not be null.");
		}
		if (Boolean.FALSE.toString().equalsIgnoreCase(
				getAttribute(searchAttributeName))) {
			result = false;
		}
		return result;
	}

}
