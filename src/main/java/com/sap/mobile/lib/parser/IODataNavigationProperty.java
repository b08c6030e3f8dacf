package com.sap.mobile.lib.parser;

/**
 * Interface representing a NavigationProperty of an entity type.
 *
 */
public interface IODataNavigationProperty extends IParserDocument {

    /**
     * @return the Name attribute
     */
    public String getName();

    /**
     * @return the qualified name of the association (Relationship attribute)
     */
    public String getRelationship();

    /**
     * @return the role of the association end the navigation leads to (ToRole attribute)
     */
    public String getToRole();

}
