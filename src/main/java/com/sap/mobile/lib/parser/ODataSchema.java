/*
 * Answers queries over a parsed OData metadata document by walking element paths under the EDMX
 * DataServices element and wrapping each match in a typed view: entity sets, entity types, complex
 * types, associations, association sets and function imports. Every lookup first fetches the
 * prefix the document bound to the EDMX namespace URI, so the paths follow whatever prefix the
 * parsed XML actually used. Dotted references such as entity type or relationship names are split
 * at the last dot into a Schema namespace and a local name.
 * getTargetCollectionIdForNavigationProperty chains the other lookups together. Function import
 * lookups read the base URL from the attached service document, so setServiceDocument must be
 * called before them.
 */
package com.sap.mobile.lib.parser;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

public class ODataSchema extends ParserDocument implements IODataSchema, Externalizable
{
   private static final long serialVersionUID = 1L;

   /**
    * Service document this schema belongs to. It supplies the base URL handed to each function
    * import, and it is serialized together with the schema.
    */
   protected IODataServiceDocument serviceDocument;

   public ODataSchema()
   {
      super("Schema");
   }

   protected ODataSchema(int[] routes, String[] values)
   {
      super(routes, values);
   }

   public ODataSchema(ParserDocument document)
   {
      super(document);
   }

   /**
    * Returns a view of the first EntitySet, under any EntityContainer, whose Name equals
    * collectionId exactly (case-sensitive). Returns null when no set matches.
    */
   public ODataEntitySet getEntitySet(final String collectionId)
   {
      String prefix = prefixMapping.get("http://schemas.microsoft.com/ado/2007/06/edmx");

      if (collectionId == null)
      {
         throw new IllegalArgumentException("Argument 'collectionId' must not be null.");
      }
      
      List<IParserDocument> entitySets = getDocuments(prefix + ":DataServices",
                "Schema",
                "EntityContainer",
                "EntitySet");

      for (IParserDocument document : entitySets)
      {
         if (collectionId.equals(document.getAttribute("Name")))
         {
            return new ODataEntitySet((ParserDocument)document);

         }
      }
      return null;
   }
   
   /**
    * Resolves an entity type reference to a view of its EntityType element, or returns null when
    * nothing matches.
    */
   public ODataEntityType getEntityType(final String entityTypeReference)
   {
      if (entityTypeReference == null)
      {
         throw new IllegalArgumentException("Argument 'entityTypeReference' must not be null.");
      }
      ODataEntityType entityType;
      int lastPointIndex = entityTypeReference.lastIndexOf('.');

      String edmxprefix = prefixMapping.get("http://schemas.microsoft.com/ado/2007/06/edmx");
      // Requiring lastPointIndex < length - 1 ensures a non-empty name follows the dot. For
      // NS.Sub.Customer the dot is at 6, giving namespace NS.Sub and name Customer. No dot (-1) or
      // a trailing dot, as in Customer., takes the unqualified branch, which matches the whole
      // string against Name in every schema.
      if (lastPointIndex >= 0 && lastPointIndex < entityTypeReference.length() - 1)
      {
         String nameSpace = entityTypeReference.substring(0, lastPointIndex);
         String name = entityTypeReference.substring(lastPointIndex + 1);
         List<IParserDocument> schemaElementDocuments = getDocumentsWithAttribute("Namespace", nameSpace, new String[]
         { edmxprefix + ":DataServices", "Schema" });

         if (schemaElementDocuments.isEmpty())
         {
            entityType = null;
         }
         else
         {
            // Only the first Schema whose Namespace matches is searched, so a type in a second
            // Schema with the same Namespace is not found.
            List<IParserDocument> resultDocuments = schemaElementDocuments.get(0).getDocumentsWithAttribute("Name",
                     name,
                     new String[] { "EntityType" });

            if (resultDocuments.isEmpty())
            {
               entityType = null;
            }
            else
            {
               entityType = new ODataEntityType((ParserDocument)resultDocuments.get(0));
               // Links the found type back to this schema. The unqualified branch below returns
               // the type without this link.
               entityType.setSchema(this);
            }
         }

      }
      else
      {
         List<IParserDocument> documents = getDocumentsWithAttribute("Name",
                  entityTypeReference,
                  new String[] { edmxprefix + ":DataServices",
                  "Schema",
                  "EntityType" });

         if (documents.isEmpty())
         {
            entityType = null;
         }
         else
         {
            entityType = new ODataEntityType((ParserDocument)documents.get(0));
         }

      }

      return entityType;
   }

   /**
    * Looks up the set by name, then resolves its EntityType attribute through getEntityType.
    * Returns null when the set is missing or has no EntityType attribute.
    */
   public ODataEntityType getEntityTypeForCollection(String collectionId)
   {
      ODataEntityType result = null;

      if (collectionId == null)
      {
         throw new IllegalArgumentException("Argument 'collectionId' must not be null.");
      }
      ODataEntitySet entitySet = getEntitySet(collectionId);

      if (entitySet != null)
      {
         String entityTypeReference = entitySet.getAttribute("EntityType");

         if (entityTypeReference != null)
         {
            result = getEntityType(entityTypeReference);
         }
      }
      return result;
   }

   /**
    * Wraps every FunctionImport from any entity container and gives each the service document's
    * base URL. serviceDocument must be set before this is called whenever at least one
    * FunctionImport exists.
    */
   public List<IODataFunctionImport> getFunctionImports()
   {
      String prefix = prefixMapping.get("http://schemas.microsoft.com/ado/2007/06/edmx");
      List<IParserDocument> actionDocuments = getDocuments(prefix + ":DataServices",
               "Schema",
               "EntityContainer",
               "FunctionImport");

      List<IODataFunctionImport> resultList = new ArrayList<IODataFunctionImport>();

      for (IParserDocument actionDocument : actionDocuments)
      {
         ODataFunctionImport functionImport = new ODataFunctionImport((ParserDocument)actionDocument);
         functionImport.setBaseUrl(serviceDocument.getBaseUrl());
         resultList.add(functionImport);
      }
      return resultList;
   }

   /**
    * Keeps the function imports tied to the collection through either the plain EntitySet
    * attribute or the SAP action-for attribute. Either match is enough, and an import that matches
    * both is still added only once.
    */
   public List<IODataFunctionImport> getFunctionImportsForCollection(final String collectionId)
   {
      if (collectionId == null)
      {
         throw new IllegalArgumentException("Argument 'collectionId' must not be null.");
      }
      String prefix = prefixMapping.get("http://schemas.microsoft.com/ado/2007/06/edmx");
      // Prefix the document bound to the SAP data namespace, used to build the qualified
      // action-for attribute name.
      String sapPrefix = prefixMapping.get("http://www.sap.com/Protocols/SAPData");

      List<IParserDocument> documents = getDocuments(prefix + ":DataServices",
               "Schema",
               "EntityContainer",
               "FunctionImport");

      List<IODataFunctionImport> resultList = new ArrayList<IODataFunctionImport>();

      for (IParserDocument document : documents)
      {
         final String entitySetAttr = document.getAttribute("EntitySet");
         final String sapEntitySetAttr = document.getAttribute(sapPrefix + ":action-for");
         
         if (collectionId.equals(entitySetAttr) || collectionId.equals(sapEntitySetAttr))
         {
            final ODataFunctionImport functionImport = new ODataFunctionImport((ParserDocument) document);
            functionImport.setBaseUrl(serviceDocument.getBaseUrl());
            resultList.add(functionImport);
         }
      }

      return resultList;
   }

   /**
    * Wraps every ComplexType found directly under any Schema, in the order they appear in the
    * document.
    */
   public List<IODataComplexType> getComplexTypes()
   {
      String prefix = prefixMapping.get("http://schemas.microsoft.com/ado/2007/06/edmx");

      List<IParserDocument> complexDocuments = getDocuments(prefix + ":DataServices",
               "Schema",
               "ComplexType");
      List<IODataComplexType> resultList = new ArrayList<IODataComplexType>();
      
      for (IParserDocument complexDocument : complexDocuments)
      {
         resultList.add(new ODataComplexType((ParserDocument)complexDocument));
      }
      return resultList;
   }

   /**
    * Applies the same split-at-last-dot rules as getEntityType, this time to ComplexType elements.
    * Returns null when either the namespace or the name has no match.
    */
   public ODataComplexType getComplexType(final String complexTypeReference)
   {
      if (complexTypeReference == null)
      {
         throw new IllegalArgumentException("Argument 'complexTypeReference' must not be null.");
      }
      ODataComplexType result;
      int lastPointIndex = complexTypeReference.lastIndexOf('.');

      String edmxprefix = prefixMapping.get("http://schemas.microsoft.com/ado/2007/06/edmx");
      if (lastPointIndex >= 0 && lastPointIndex < complexTypeReference.length() - 1)
      {
         String nameSpace = complexTypeReference.substring(0, lastPointIndex);
         String name = complexTypeReference.substring(lastPointIndex + 1);
         List<IParserDocument> schemaElementDocuments = getDocumentsWithAttribute("Namespace", nameSpace, new String[]
         { edmxprefix + ":DataServices", "Schema" });

         if (schemaElementDocuments.isEmpty())
         {
            result = null;
         }
         else
         {
            List<IParserDocument> resultDocuments = schemaElementDocuments.get(0).getDocumentsWithAttribute("Name",
                     name,
                     new String[] { "ComplexType" });

            if (resultDocuments.isEmpty())
            {
               result = null;
            }
            else
            {
               result = new ODataComplexType((ParserDocument)resultDocuments.get(0));
            }
         }
      }
      else
      {
         List<IParserDocument> documents = getDocumentsWithAttribute("Name",
                  complexTypeReference,
                  new String[] { edmxprefix + ":DataServices",
                  "Schema",
                  "ComplexType" });

         if (documents.isEmpty())
         {
            result = null;
         }
         else
         {
            result = new ODataComplexType((ParserDocument)documents.get(0));
         }
      }

      return result;
   }

   /**
    * Follows a navigation property to the collection it points at. The chain runs from the source
    * collection's entity type to the named navigation property, then its Relationship and ToRole,
    * the Association, the AssociationSet that references it, and finally that set's end for the
    * role. Any missing link along the way yields null rather than an exception.
    */
   public String getTargetCollectionIdForNavigationProperty(String sourceCollectionId,
      String navigationPropertyName)
   {
      String result = null;

      if (sourceCollectionId == null)
      {
         throw new IllegalArgumentException("Argument 'sourceCollectionId' must not be null.");
      }
      if (navigationPropertyName == null)
      {
         throw new IllegalArgumentException("Argument 'navigationPropertyName' must not be null.");
      }
      IODataEntityType entityType = getEntityTypeForCollection(sourceCollectionId);

      if (entityType != null)
      {
         IODataNavigationProperty navProperty = entityType.getNavigationProperty(navigationPropertyName);

         if (navProperty != null)
         {
            String toRole = navProperty.getToRole();

            if (toRole != null)
            {
               String relationShip = navProperty.getRelationship();

               if (relationShip != null)
               {
                  IODataAssociation association = getAssociation(relationShip);

                  if (association != null)
                  {
                     String assocName = association.getName();
                     int lastPointIndex = relationShip.lastIndexOf('.');

                     // qualify the association name with the relationship's namespace
                     if (lastPointIndex > 0)
                     {
                        // For relationship NS.ToCustomer and association name ToCustomer this
                        // produces NS.ToCustomer, the form compared with each AssociationSet's
                        // Association attribute. A relationship with no dot, or only a leading dot
                        // (index 0), keeps the bare name.
                        assocName = relationShip.substring(0, lastPointIndex + 1) + assocName;
                     }
                     IODataAssociationSet associationSet = getAssociationSet(assocName);

                     if (associationSet != null)
                     {
                        // The ToRole value picks which of the set's two ends names the target
                        // collection.
                        IODataAssociation.IODataAssociationEnd associationEnd = associationSet.getAssociationEnd(toRole);

                        if (associationEnd != null)
                        {
                           result = associationEnd.getCollectionId();

                        }
                     }

                  }
               }
            }
         }

      }

      return result;
   }

   /**
    * Wraps every Association found directly under any Schema, in document order.
    */
   public List<IODataAssociation> getAssociations()
   {
      String prefix = prefixMapping.get("http://schemas.microsoft.com/ado/2007/06/edmx");

      List<IParserDocument> associationDocuments = getDocuments(prefix + ":DataServices",
                "Schema",
                "Association");
      List<IODataAssociation> resultList = new ArrayList<IODataAssociation>();

      for (IParserDocument associationDocument : associationDocuments)
      {
         resultList.add(new ODataAssociation((ParserDocument)associationDocument));
      }
      return resultList;
   }

   /**
    * Wraps every AssociationSet from any entity container, in document order.
    */
   public List<IODataAssociationSet> getAssociationSets()
   {
      String prefix = prefixMapping.get("http://schemas.microsoft.com/ado/2007/06/edmx");
      List<IParserDocument> associationSetDocuments = getDocuments(prefix + ":DataServices",
               "Schema",
               "EntityContainer",
               "AssociationSet");
      List<IODataAssociationSet> resultList = new ArrayList<IODataAssociationSet>();

      for (IParserDocument associationSetDocument : associationSetDocuments)
      {
         resultList.add(new ODataAssociationSet((ParserDocument)associationSetDocument));
      }
      return resultList;
   }

   /**
    * Finds the AssociationSet whose Association attribute equals associationName, searching every
    * entity container. Returns null when none matches.
    */
   public ODataAssociationSet getAssociationSet(final String associationName)
   {
      if (associationName == null)
      {
         throw new IllegalArgumentException("Argument 'associationName' must not be null");
      }
      String prefix = prefixMapping.get("http://schemas.microsoft.com/ado/2007/06/edmx");

      IParserDocument document = getDocumentWithAttribute("Association",
               associationName,
               new String[] { prefix + ":DataServices",
               "Schema",
               "EntityContainer",
               "AssociationSet" });
      return document == null ? null : new ODataAssociationSet((ParserDocument)document);

   }

   /**
    * Resolves a Relationship value to its Association element, using the same namespace split and
    * fallback as getEntityType. Returns null when nothing matches.
    */
   public ODataAssociation getAssociation(final String relationShip)
   {
      if (relationShip == null)
      {
         throw new IllegalArgumentException("Argument 'relationShip' must not be null.");
      }
      ODataAssociation result;
      int lastPointIndex = relationShip.lastIndexOf('.');

      String edmxprefix = prefixMapping.get("http://schemas.microsoft.com/ado/2007/06/edmx");
      if (lastPointIndex >= 0 && lastPointIndex < relationShip.length() - 1)
      {
         String nameSpace = relationShip.substring(0, lastPointIndex);
         String name = relationShip.substring(lastPointIndex + 1);
         List<IParserDocument> schemaElementDocuments = getDocumentsWithAttribute("Namespace", nameSpace, new String[]
         { edmxprefix + ":DataServices", "Schema" });

         if (schemaElementDocuments.isEmpty())
         {
            result = null;
         }
         else
         {
            List<IParserDocument> resultDocuments = schemaElementDocuments.get(0).getDocumentsWithAttribute("Name",
                     name,
                     new String[] { "Association" });

            if (resultDocuments.isEmpty())
            {
               result = null;
            }
            else
            {
               result = new ODataAssociation((ParserDocument)resultDocuments.get(0));
            }
         }
      }
      else
      {
         List<IParserDocument> documents = getDocumentsWithAttribute("Name",
                  relationShip,
                  new String[] { edmxprefix + ":DataServices",
                  "Schema",
                  "Association" });

         if (documents.isEmpty())
         {
            result = null;
         }
         else
         {
            result = new ODataAssociation((ParserDocument)documents.get(0));
         }
      }

      return result;
   }

   public IODataServiceDocument getServiceDocument()
   {
      return serviceDocument;
   }

   public void setServiceDocument(IODataServiceDocument serviceDocument)
   {
      this.serviceDocument = serviceDocument;
   }

   /**
    * Writes the inherited document state first and the service document after it. readExternal
    * reads them back in this same order.
    */
   public void writeExternal(final ObjectOutput out) throws IOException
   {
      super.writeExternal(out);
      out.writeObject(serviceDocument);
      out.flush();
   }

   public void readExternal(final ObjectInput in) throws IOException,
      ClassNotFoundException
   {
      super.readExternal(in);
      // The stored object must implement IODataServiceDocument; any other type fails this cast
      // with ClassCastException.
      serviceDocument = (IODataServiceDocument)in.readObject();
   }
}
