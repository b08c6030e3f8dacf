/*
 * Represents an OData service document in one of two forms: a parsed AtomPub XML tree, or a JSON
 * object whose EntitySets array lists collection names. isJson is set only by the JSON constructor
 * and decides which form getAllCollections reads, while the attribute getters and getWorkspaces
 * always read the XML tree. The document also holds the metadata schema and a per-collection map
 * of OpenSearch descriptions. Two persistence paths exist: write and read use a line-based text
 * stream, and writeExternal and readExternal use Java object serialization.
 */
package com.sap.mobile.lib.parser;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sap.mobile.lib.persistence.PersistenceException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ODataServiceDocument extends ParserDocument implements IODataServiceDocument, Externalizable
{

   /**
    * Maps collection id to OpenSearch description. It stays null until the first
    * setOpenSearchDescription call, so every reader checks for null.
    */
   protected Map<String, IODataOpenSearchDescription> openSearchDescriptions;

   protected IODataSchema schema;
   
   /**
    * Set only by the JSON constructor and null otherwise, apart from what readExternal restores.
    */
   protected JsonObject gwServiceDocument;
   
   protected boolean isJson;

   public ODataServiceDocument()
   {
      super("service");
   }

   protected ODataServiceDocument(int[] routes, String[] values)
   {
      super(routes, values);
   }

   public ODataServiceDocument(ParserDocument document)
   {
      super(document);
   }
   
   /**
    * No parser state is passed to the parent here. getAllCollections is the only method that
    * consults the JSON object.
    */
   public ODataServiceDocument(JsonObject document)
   {
      gwServiceDocument = document;
      
      isJson = true;
   }

   public String getBaseUrl()
   {
      return getAttribute("xml:base");
   }

   public String getEtag()
   {
      return getAttribute("m:etag");
   }

   /**
    * Resolves $metadata against the xml:base attribute to locate the schema document.
    */
   public String getSchemaUrl()
   {
      return ParserDocument.resolveUrl(getBaseUrl(), "$metadata");
   }
   
   public String getLanguage()
   {
      return getAttribute("xml:lang");
   }

   public List<IODataCollection> getAllCollections()
   {
      List<IODataCollection> resultList = new ArrayList<IODataCollection>();

      // Each EntitySets entry must be a plain JSON string, which becomes the collection id.
      // Collections built this way are given no base URL.
      if(isJson)
      {
         JsonArray entitySets = gwServiceDocument.get("EntitySets").getAsJsonArray();
         
         for(int i=0; i<entitySets.size(); i++)
         {
            resultList.add(new ODataCollection(entitySets.get(i).getAsString()));
         }
      } else
      {
         // Uses the prefix bound to the AtomPub namespace to find collection elements nested
         // inside workspace elements. Each collection is given the document's xml:base value.
         String prefix = prefixMapping.get("http://www.w3.org/2007/app");
         List<IParserDocument> collectionDocuments = getDocuments(prefix + ":workspace", prefix + ":collection");

         String baseUrl = getBaseUrl();

         for (IParserDocument collectionDocument : collectionDocuments)
         {
            ODataCollection collection = new ODataCollection((ParserDocument)collectionDocument);
            collection.setBaseUrl(baseUrl);
            resultList.add(collection);
         }
      }  
      
      return resultList;
   }

   /**
    * Reads only the XML tree and gives each workspace the document's base URL.
    */
   public List<IODataWorkspace> getWorkspaces()
   {
      String prefix = prefixMapping.get("http://www.w3.org/2007/app");
      List<IParserDocument> documents = getDocuments(prefix + ":workspace");

      List<IODataWorkspace> resultList = new ArrayList<IODataWorkspace>();
      String baseUrl = getBaseUrl();

      for (IParserDocument document : documents)
      {
         ODataWorkspace workspace = new ODataWorkspace((ParserDocument)document);
         workspace.setBaseUrl(baseUrl);
         resultList.add(workspace);
      }

      return resultList;
   }

   public IODataSchema getSchema()
   {
      return schema;
   }

   public void setSchema(IODataSchema schema)
   {
      this.schema = schema;
   }

   /**
    * Stores a description for a collection, or replaces the existing one under the same id. The
    * map is created on first use.
    */
   public void setOpenSearchDescription(final String collectionId,
      final IODataOpenSearchDescription openSearchDescription)
   {
      if (openSearchDescription == null)
      {
         throw new IllegalArgumentException("Argument 'openSearchDescription' must not be null");
      }
      if (collectionId == null)
      {
         throw new IllegalArgumentException("Argument 'collectionId' must not be null");
      }
      if (openSearchDescriptions == null)
      {
         openSearchDescriptions = new HashMap<String, IODataOpenSearchDescription>();
      }
      openSearchDescriptions.put(collectionId, openSearchDescription);
   }

   public IODataOpenSearchDescription getOpenSearchDescription(final String collectionId)
   {
      if (collectionId == null)
      {
         throw new IllegalArgumentException("Argument 'collectionId' must not be null");
      }
      return (openSearchDescriptions == null) ? null : openSearchDescriptions.get(collectionId);
   }

   /**
    * After the parent's output, writes the description count as a single character via write(int).
    * Then, for each entry, it writes the collection id line, the implementation class name line,
    * and the description's own output. read consumes these in exactly the same order.
    */
   @Override
   public void write(final BufferedWriter writer) throws PersistenceException
   {
      super.write(writer);

      try
      {
         if (openSearchDescriptions == null)
         {
            writer.write(0);
         }
         else
         {
            writer.write(openSearchDescriptions.size());

            for (Map.Entry<String, IODataOpenSearchDescription> entry : openSearchDescriptions.entrySet())
            {
               writer.write(entry.getKey());
               writer.newLine();

               IODataOpenSearchDescription openSearchDescription = entry.getValue();
               writer.write(openSearchDescription.getClass().getName());
               writer.newLine();
               openSearchDescription.write(writer);
            }
         }
      }
      catch (IOException e)
      {
         throw new PersistenceException(e);
      }
   }

   @Override
   public void read(final BufferedReader reader) throws PersistenceException
   {
      super.read(reader);
      
      try
      {
         // read() returns the single count character written by write, or -1 at end of stream.
         // Either 0 or -1 leaves the map null.
         int openSearchDescriptionCount = reader.read();
         if (openSearchDescriptionCount > 0)
         {
            openSearchDescriptions = new HashMap<String, IODataOpenSearchDescription>();

            for (int i = 0; i < openSearchDescriptionCount; i++)
            {
               String collectionId = reader.readLine();
               // Recreates each description from its stored class name through a no-argument
               // constructor, so every implementation needs one. The new instance then reads its
               // own fields from the same reader.
               IODataOpenSearchDescription openSearchDescription = (IODataOpenSearchDescription)Class.forName(
                        reader.readLine()).newInstance();

               openSearchDescription.read(reader);
               openSearchDescriptions.put(collectionId, openSearchDescription);
            }
         }
      }
      catch (Exception e)
      {
         // Any failure, such as an unknown class name, a failed cast or an I/O error, is wrapped
         // in PersistenceException.
         throw new PersistenceException(254008, "Reading Open Search Sescriptions for ODataServiceDcoument failed",
                  e);
      }
   }

   /**
    * Field order: parent state, schema, isJson, openSearchDescriptions, gwServiceDocument (as its
    * JSON text). readExternal must read them in exactly this order.
    */
   public void writeExternal(final ObjectOutput out) throws IOException
   {
      super.writeExternal(out);

      out.writeObject(schema);
      out.writeBoolean(isJson);
      out.writeObject(openSearchDescriptions);
      out.writeObject(gwServiceDocument == null ? null : gwServiceDocument.toString());
      out.flush();
   }

   public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException
   {
      super.readExternal(in);

      schema = (IODataSchema)in.readObject();
      isJson = in.readBoolean();
      openSearchDescriptions = (Map<String, IODataOpenSearchDescription>)in.readObject();
      String json = (String)in.readObject();
      // Rebuilds the JSON object by reparsing the text that writeExternal stored. A null value
      // stays null.
      gwServiceDocument = json == null ? null : JsonParser.parseString(json).getAsJsonObject();
   }
}
