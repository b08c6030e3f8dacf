/*
 * Gives a parser a minimal schema for a function import's complex return value.
 * SDMODataReturnSchema collects the given properties into one EntityType document. Every entity
 * type lookup, whatever the collection or reference, gets a new entity type over that document,
 * and every complex type lookup gets the return type. Association, navigation and service document
 * lookups have nothing to answer with.
 */
package com.sap.mobile.lib.sdmparser;

import com.sap.mobile.lib.parser.IODataAssociationSet;
import com.sap.mobile.lib.parser.IODataComplexType;
import com.sap.mobile.lib.parser.IODataEntityType;
import com.sap.mobile.lib.parser.IODataProperty;
import com.sap.mobile.lib.parser.IODataSchema;
import com.sap.mobile.lib.parser.IODataServiceDocument;
import com.sap.mobile.lib.parser.ODataComplexType;
import com.sap.mobile.lib.parser.ODataEntityType;
import com.sap.mobile.lib.parser.ParserDocument;

import java.util.List;

/**
 * The entry JSONParser builds for a function import returning a complex type. Its document holds
 * the result element, and its schema describes that element as one complex property.
 */
@Deprecated
public class SDMODataReturnTypeEntry extends SDMODataEntry {

	private static final long serialVersionUID = 1L;

	public SDMODataReturnTypeEntry(boolean isComplex) {
		super(isComplex);
	}

	/**
	 * A schema whose every collection has the one entity type made of the given properties, and
	 * whose only complex type is the return type.
	 */
	@Deprecated
	public static class SDMODataReturnSchema extends ParserDocument implements IODataSchema {

		private static final long serialVersionUID = 1L;

		private final ParserDocument entityTypeDocument;

		private final ODataComplexType complexType;

		/**
		 * The properties are put into the EntityType document in list order. The list is read only
		 * here, so adding to it later changes nothing.
		 */
		public SDMODataReturnSchema(List<IODataProperty> properties, ODataComplexType complexType) {
			super("Schema");
			this.complexType = complexType;
			entityTypeDocument = new ParserDocument("EntityType");
			for (IODataProperty property : properties) {
				entityTypeDocument.putDocument(property);
			}
		}

		/**
		 * The collection id is ignored: each call builds a fresh ODataEntityType over the same
		 * shared document.
		 */
		@Override
		public IODataEntityType getEntityTypeForCollection(String collectionId) {
			return new ODataEntityType(entityTypeDocument);
		}

		@Override
		public IODataEntityType getEntityType(String entityTypeReference) {
			return new ODataEntityType(entityTypeDocument);
		}

		@Override
		public IODataComplexType getComplexType(String complexTypeReference) {
			return complexType;
		}

		/**
		 * The schema has no associations, navigation targets or service document, so these lookups
		 * always return null.
		 */
		@Override
		public IODataAssociationSet getAssociationSet(String associationName) {
			return null;
		}

		@Override
		public String getTargetCollectionIdForNavigationProperty(String sourceCollectionId,
				String navigationPropertyName) {
			return null;
		}

		@Override
		public IODataServiceDocument getServiceDocument() {
			return null;
		}
	}
}
