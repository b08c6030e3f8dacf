/*
 * Reads an association element held as a ParserDocument: attributes come from getAttribute, and
 * the ends come from the child documents named "End". Every call wraps each end in a new
 * ODataAssociationEnd, so no wrapper is cached and each lookup scans the children again. The
 * nested end class reads its own Role, Type, EntitySet and Multiplicity attributes.
 * ODataAssociationSet reuses all of this under a different element name.
 */
package com.sap.mobile.lib.parser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class provides access to a Data Service Association.
 * 
 * 
 */
public class ODataAssociation extends ParserDocument implements
        IODataAssociation {

    /**
     * This class provides access to a Data Service Association End.
     * 
     * 
     */
    public static class ODataAssociationEnd extends ParserDocument
            implements IODataAssociation.IODataAssociationEnd {

        /**
         * Constructor method - creates new empty instance.
         */
        public ODataAssociationEnd() {
            // The element name "End" is what getAssociationEnds searches for.
            super("End");
        }

        /**
         * Constructor method - creates new instance from document type.
         * 
         * @param route
         * @param value
         */
        protected ODataAssociationEnd(int[] route, String[] value) {
            super(route, value);
        }

        /**
         * Constructor method - creates new instance from document type.
         * 
         * @param document
         */
        public ODataAssociationEnd(ParserDocument document) {
            // getAssociationEnds uses this constructor to wrap each End child.
            super(document);
        }

        public String getRole() {
            return getAttribute("Role");
        }

        /**
         * getType, getEntitySet and getMultiplicity are not on the end interface, so a caller
         * holding an IODataAssociationEnd must cast to reach them.
         */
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
    public ODataAssociation() {
        super("Association");
    }

    protected ODataAssociation(int[] route, String[] value) {
        super(route, value);
    }

    /**
     * Constructor method - creates new instance from document type.
     * 
     * @param document
     */
    public ODataAssociation(ParserDocument document) {
        super(document);
    }

    /**
     * Constructor method - creates new instance from an XML element string.
     * 
     * @param elementAssociationSet
     */
    protected ODataAssociation(String elementAssociationSet) {
        // Subclasses pass their own element name here, as ODataAssociationSet does with
        // "AssociationSet".
        super(elementAssociationSet);
    }

    /**
     * For an ODataAssociationSet, this is the name of the set itself.
     */
    public String getName() {
        return getAttribute("Name");
    }

    /**
     * Returns the first end whose Role equals the argument exactly, with case significant, or null
     * when none matches. A null role is rejected up front.
     */
    public IODataAssociation.IODataAssociationEnd getAssociationEnd(String role) {
        if (role == null) {
            throw new IllegalArgumentException(
                    "Argument 'role' must not be null.");
        }
        List<IODataAssociation.IODataAssociationEnd> ends = getAssociationEnds();
        Iterator<IODataAssociation.IODataAssociationEnd> endIterator = ends.iterator();
        IODataAssociation.IODataAssociationEnd end;
        while (endIterator.hasNext()) {
            end = endIterator.next();
            // role is known to be non-null, so equals is called on it; an end with no Role
            // attribute gives null and simply does not match. With ends "From" and "To", asking
            // for "to" returns null.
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
    public List<IODataAssociation.IODataAssociationEnd> getAssociationEnds() {
        List<IParserDocument> endDocuments = getDocuments("End");
        List<IODataAssociation.IODataAssociationEnd> resultList = new ArrayList<IODataAssociation.IODataAssociationEnd>();
        Iterator<IParserDocument> endIterator = endDocuments.iterator();
        IParserDocument endDocument;
        while (endIterator.hasNext()) {
            endDocument = endIterator.next();
            // The cast is needed because only the ParserDocument constructor wraps an existing
            // document.
            resultList.add(new ODataAssociationEnd((ParserDocument) endDocument));
        }
        return resultList;
    }
}
