package com.sap.mobile.lib.parser;

import java.util.List;

/**
 * Interface representing a property of an entity type or complex type together with the value an
 * entry holds for it.
 *
 */
public interface IODataProperty extends IParserDocument {

    /**
     * @return the Name attribute
     */
    public String getName();

    /**
     * @return the Type attribute, e.g. "Edm.String" or the qualified name of a complex type
     */
    public String getType();

    /**
     * @return the sap:label attribute, or null
     */
    public String getLabel();

    /**
     * @return true if the type is a complex type, that is not an "Edm." type
     */
    public boolean isComplex();

    /**
     * @return the value set by {@link #setValue(String)}, or null
     */
    public String getValue();

    /**
     * Sets the value an entry holds for this property.
     *
     * @param value the value
     */
    public void setValue(String value);

    /**
     * @param name the name of a child property of a complex property
     * @return the child property data, or null
     */
    public IODataProperty getChildPropertyData(String name);

    /**
     * @return the child property data of a complex property, in the order they were put
     */
    public List<IODataProperty> getChildPropertiesData();

    /**
     * Adds (or replaces, by name) a child property of a complex property.
     *
     * @param property the child property
     */
    public void putChildPropertyData(IODataProperty property);

}
