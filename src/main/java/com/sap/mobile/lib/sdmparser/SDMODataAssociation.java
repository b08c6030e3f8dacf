package com.sap.mobile.lib.sdmparser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class provides access to a Data Service Association.
 * 
 * 
 */
@Deprecated
public class SDMODataAssociation extends SDMParserDocument implements
        ISDMODataAssociation {

    /**
     * This class provides access to a Data Service Association End.
     * 
     * 
     */
    @Deprecated
    public static class SDMODataAssociationEnd extends SDMParserDocument
            implements ISDMODataAssociationEnd {

        /**
         * Constructor method - creates new empty instance.
         */
        public SDMODataAssociationEnd() {
            // The element name "End" is what getAssociationEnds searches for.
            super("End");
        }

        /**
         * Constructor method - creates new instance from document type.
         * 
         * @param route
         * @param value
         */
        protected SDMODataAssociationEnd(int[] route, String[] value) {
            super(route, value);
        }

        /**
         * Constructor method - creates new instance from document type.
         * 
         * @param document
         */
        public SDMODataAssociationEnd(SDMParserDocument document) {
            super(document);
        }

        public String getRole() {
            return getAttribute("Role");
        }

        public String getType() {
            return getAttribute("Type");
        }

        /**
         * For an association end, the collection id is the EntitySet attribute.
         */
        public String getCollectionId() {
            return getEntitySet();
        }

        public String getEntitySet() {
            return getAttribute("EntitySet");
        }

        public String getMultiplicity() {
            return getAttribute("Multiplicity");
        }
    }

    /**
     * Constructor method - creates new empty instance.
     */
    public SDMODataAssociation() {
        super("Association");
    }

    protected SDMODataAssociation(int[] route, String[] value) {
        super(route, value);
    }

    /**
     * Constructor method - creates new instance from document type.
     * 
     * @param document
     */
    public SDMODataAssociation(SDMParserDocument document) {
        super(document);
    }

    /**
     * Constructor method - creates new instance from an XML element string.
     * 
     * @param elementAssociationSet
     */
    protected SDMODataAssociation(String elementAssociationSet) {
        // Subclasses pass their own element name here, as SDMODataAssociationSet does with
        // "AssociationSet".
        super(elementAssociationSet);
    }

    public String getName() {
        return getAttribute("Name");
    }

    /**
     * Returns the first end whose Role equals the argument exactly, with case significant, or null
     * when none matches. A null role is rejected up front.
     */
    public ISDMODataAssociationEnd getAssociationEnd(String role) {
        if (role == null) {
            throw new IllegalArgumentException(
                    "Argument 'role' must not be null.");
        }
        List<ISDMODataAssociationEnd> ends = getAssociationEnds();
        Iterator<ISDMODataAssociationEnd> endIterator = ends.iterator();
        ISDMODataAssociationEnd end;
        while (endIterator.hasNext()) {
            end = endIterator.next();
            if (role.equals(end.getRole())) {
                return end;
            }
        }
        return null;

    }

    /**
     * Builds a new list on each call, wrapping every "End" child, so changes to the list do not
     * affect this association.
     */
    public List<ISDMODataAssociationEnd> getAssociationEnds() {
        List<ISDMParserDocument> endDocuments = getDocuments("End");
        List<ISDMODataAssociationEnd> resultList = new ArrayList<ISDMODataAssociationEnd>();
        Iterator<ISDMParserDocument> endIterator = endDocuments.iterator();
        ISDMParserDocument endDocument;
        while (endIterator.hasNext()) {
            endDocument = endIterator.next();
            resultList.add(new SDMODataAssociationEnd((SDMParserDocument) endDocument));
        }
        return resultList;
    }
}
