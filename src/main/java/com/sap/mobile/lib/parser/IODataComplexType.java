package com.sap.mobile.lib.parser;

import java.util.List;

/**
 * Interface representing a ComplexType of a schema.
 *
 */
public interface IODataComplexType extends IParserDocument {

    /**
     * @return the Name attribute
     */
    public String getName();

    /**
     * @return new property objects for the Property elements of the type
     */
    public List<IODataProperty> getProperties();

}
