package com.sap.mobile.lib.parser;

import java.util.List;

/**
 * Interface representing an Association of a schema.
 *
 */
public interface IODataAssociation extends IParserDocument {

    /**
     * Interface representing an End of an association or association set.
     *
     */
    public interface IODataAssociationEnd extends IParserDocument {

        /**
         * @return the Role attribute
         */
        public String getRole();

        /**
         * @return the entity set of the end (EntitySet attribute of an association set end)
         */
        public String getCollectionId();

    }

    /**
     * @return the Name attribute
     */
    public String getName();

    /**
     * @param role the role name
     * @return the end with that role, or null
     */
    public IODataAssociationEnd getAssociationEnd(String role);

    /**
     * @return the ends, in document order
     */
    public List<IODataAssociationEnd> getAssociationEnds();

}
