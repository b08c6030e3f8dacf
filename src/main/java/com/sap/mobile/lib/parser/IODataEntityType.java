package com.sap.mobile.lib.parser;

import java.util.List;

/**
 * Interface representing an EntityType of a schema.
 *
 */
public interface IODataEntityType extends IParserDocument {

    /**
     * @param name the property name
     * @return a new property object, or null if the type has no such property
     */
    public IODataProperty getProperty(String name);

    /**
     * @return new property objects for the Property elements of the type, in document order
     */
    public List<IODataProperty> getProperties();

    /**
     * @return the names of the key properties, in document order
     */
    public List<String> getKeyPropertyNames();

    /**
     * @param name the navigation property name
     * @return the navigation property, or null if the type has none of that name
     */
    public IODataNavigationProperty getNavigationProperty(String name);

}
