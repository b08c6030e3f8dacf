package com.sap.mobile.lib.parser;

/**
 * Interface representing the schema of an OData service, parsed from its $metadata document.
 *
 */
public interface IODataSchema extends IParserDocument {

    /**
     * Returns the entity type of the entity set with the given name.
     *
     * @param collectionId the entity set name, e.g. "Products"
     * @return the entity type, or null if the set or its type is unknown
     */
    public IODataEntityType getEntityTypeForCollection(String collectionId);

    /**
     * Returns the entity type for a qualified ("Namespace.Name") or unqualified name.
     *
     * @param entityTypeReference the entity type name
     * @return the entity type, or null if none matches
     */
    public IODataEntityType getEntityType(String entityTypeReference);

    /**
     * Returns the complex type for a qualified ("Namespace.Name") or unqualified name.
     *
     * @param complexTypeReference the complex type name
     * @return the complex type, or null if none matches
     */
    public IODataComplexType getComplexType(String complexTypeReference);

    /**
     * Returns the association set that refers to the given qualified association name.
     *
     * @param associationName the value of the Association attribute of the set
     * @return the association set, or null if none matches
     */
    public IODataAssociationSet getAssociationSet(String associationName);

    /**
     * Returns the entity set that a navigation property of an entity set leads to.
     *
     * @param sourceCollectionId the entity set the navigation starts from
     * @param navigationPropertyName the name of the navigation property
     * @return the target entity set name, or null if it cannot be resolved
     */
    public String getTargetCollectionIdForNavigationProperty(String sourceCollectionId, String navigationPropertyName);

    /**
     * Returns the service document this schema belongs to.
     *
     * @return the service document, or null if none was set
     */
    public IODataServiceDocument getServiceDocument();

}
