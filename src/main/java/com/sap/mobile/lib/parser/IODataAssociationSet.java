package com.sap.mobile.lib.parser;

/**
 * Interface representing an AssociationSet of an entity container.
 *
 */
public interface IODataAssociationSet extends IODataAssociation {

    /**
     * @return the qualified name of the association (Association attribute)
     */
    public String getAssociation();

}
