package com.sap.gwpa.proxy;

import com.sap.mobile.lib.parser.IODataAssociation;
import com.sap.mobile.lib.parser.IODataComplexType;
import com.sap.mobile.lib.parser.IODataEntry;
import com.sap.mobile.lib.parser.IODataLink;
import com.sap.mobile.lib.parser.IODataNavigationProperty;
import com.sap.mobile.lib.parser.IODataProperty;
import com.sap.mobile.lib.parser.IODataSchema;
import com.sap.mobile.lib.parser.IODataServiceDocument;
import com.sap.mobile.lib.parser.IParser;
import com.sap.mobile.lib.parser.ODataEntityType;
import com.sap.mobile.lib.parser.ODataSchema;
import com.sap.mobile.lib.parser.ParserException;

import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Parent class for generated entity classes. It provides implementation for entity objects
 * created from service metdata, and some helper functions for reading media link and inline entities. 
 *
 */
public class BaseEntityType {
	
    /**
     * links and relatedDataLinks are read from the entry once and then reused until setEntry
     * changes the entry.
     */
    private IODataEntry entry;
    protected List<IODataLink> relatedDataLinks;
    private List<IODataLink> links;

    public BaseEntityType(IODataEntry entry){
        setEntry(entry);
    }
    
    /**
     * Helper method to get a MediaLink object for reading media data.
     * 
     * @param serviceUrl the SUP host url and application id 
     * @return MediaLink object on which you can perform read requests
     * @throws MalformedURLException if the content src or type attributes are missing or invalid
     */
    protected MediaLink getMediaLinkForReading(String serviceUrl) throws MalformedURLException{
        try{
            String src = this.entry.getAttribute("content", "src");
            String type = this.entry.getAttribute("content", "type");
            if(src != null && type != null){
                return new MediaLink(new ODataQuery(serviceUrl+src), type);
            }
            throw new MalformedURLException("problem in extracting content src or type attributes");
        }catch(IllegalArgumentException e){
            throw new MalformedURLException(e.getMessage());
        }
    }
    
    /**
     * Helper method to get a MediaLink object for uploading media data. The URL to this media link is taken 
     * from the Atom link section.
     * 
     * @return MediaLink object on which you can perform upload requests, or null if no media links available
     * @throws MalformedURLException
     */
    protected MediaLink getMediaLinkForEditing() throws MalformedURLException{
        MediaLink result = null;
        if(this.links == null){
            this.links = this.entry.getLinks();
        }
        if(this.links.size() > 0){
        	// Takes the first link whose rel contains "edit-media". The result stays null when the
        	// list is empty or no link matches.
        	for (IODataLink iLink : this.links)
        		if (iLink.getRel()!=null && iLink.getRel().contains("edit-media")) {
        			ODataQuery query = new ODataQuery(iLink.getUrl());
        			result = new MediaLink(query, iLink.getAttribute("type"));
        			break;
        		}
        }
        return result;
    }
    
    /**
     * Helper method for getting a list of parsed inline IODataEntry objects for a given relationship title.  
     * 
     * @param entry the IODataEntry parsed object
     * @param inlineTitle specifies the title attribute of IODataLink inline object
     * @return a list of IODataEntry or null if no inline object is found for the specified title.
     */
    protected List<IODataEntry> getInlineEntries(IODataEntry entry, String inlineTitle){
        // The entry argument is read only on the first call. Later calls reuse the cached links
        // whatever entry is passed.
        if(this.relatedDataLinks == null){
            this.relatedDataLinks = entry.getRelatedDataLinks();
        }
        for(IODataLink link: this.relatedDataLinks){
            // The title must match exactly and case-sensitively. The first matching link wins.
            if(link.getAttribute("title").equals(inlineTitle)){
                return link.getInlineEntries();
            }
        }
        return null;
    }
    
    /**
     * Parse a json string payload and returns a list of IODataEntry objects contained in navigation property.
     * 
     * @param jsonPayloadString contains the OData payload in json format
     * @param parser the IParser object, instance of ODataJSONParser
     * @param schema the schema of the entity class
     * @param entityTypeName specifies the SUP Mobile App entity class name, for example DMSDocument
     * @param navigationProperty specifies the navigation property name, for example _Properties
     * @return a list of IODataEntry
     * @throws ParserException
     */
    protected static List<IODataEntry> getParsedSDMODataEntries(String jsonPayloadString, IParser parser, IODataSchema schema, String entityTypeName, String navigationProperty) throws ParserException{
    	// Follows the navigation property to its association set and takes the collection ID of the
    	// end named by the navigation's ToRole. The payload is then parsed as entries of that collection.
    	IODataNavigationProperty navigation = schema.getEntityType(entityTypeName).getNavigationProperty(navigationProperty);
    	String relationship = navigation.getRelationship();
		IODataAssociation associationSet = schema.getAssociationSet(relationship);
		String collectionId = associationSet.getAssociationEnd(navigation.getToRole()).getCollectionId();
    	return parser.parseODataEntries(jsonPayloadString, collectionId, schema);
    }
    
    
    /**
     * Matches on the property's type, not its name. The first match wins, and null is returned
     * when none matches.
     */
    protected IODataProperty getComplexTypeByName(String complexTypeName, List<IODataProperty> registeredCTs){
		for(IODataProperty ct: registeredCTs){
			if(ct.getType().equals(complexTypeName)){
				return ct;
			}
		}
		return null;
	}

    public IODataEntry getEntry(){
        return this.entry;
    }
    
    /**
     * Returns a XML string representation for the the OData object (IODataEntry) of the BaseEntityType.
     * 
     * @return a XML representation of the entity data     
     */
    public String getXmlStringPayload(){
        return this.getEntry().toXMLString();
    }
    
    /**
     * Returns a JSON string representation for the the OData object (IODataEntry) of the BaseEntityType.
     * 
     * @param parser IParser object instance for json
     * @param schema IODataSchema object instance
     * @param collectionName OData collection name for the mapping service object
     * @return the JSON string representing the entity object
     * @throws ParserException
     */
    public String getJsonStringPayload(IParser parser, IODataSchema schema, String collectionName) throws ParserException{
        // The collection name tells the parser the entity type (and so the property types) of a
        // new entry, which has no id to derive it from; all properties are sent.
        this.getEntry().setCollectionId(collectionName);
        return parser.buildODataEntryRequestBody(this.getEntry(), null, schema, IParser.FORMAT_JSON);
    }

    /**
     * Returns the payload sent to create or update the entity: the XML of the entry.
     * 
     * @return the XML representation of the entity data
     */
    public String getStringPayload(){
        return getXmlStringPayload();
    }

    /**
     * Returns a query addressing this entity, built from the self (or else edit) link of the entry.
     * 
     * @return the query of the entity
     * @throws MalformedURLException if the link is not a valid URL
     */
    public ODataQuery getEntityQuery() throws MalformedURLException{
        return new ODataQuery(this.getEntry().getSelfLink().getUrl());
    }

    public void setEntry(IODataEntry entry){
        this.entry = entry;
        this.links = null;
        this.relatedDataLinks = null;
    }

	/**
	 * The schema must be an ODataSchema, or the cast throws ClassCastException. Returns null when
	 * the collection has no entity type or the type has no properties.
	 */
	public static List<IODataProperty> getSchemaPropertiesFromCollection(
			IODataServiceDocument serviceDoc, String entityCollection) {
		ODataSchema schema = (ODataSchema) serviceDoc.getSchema();
		ODataEntityType entityTypeForCollection = schema.getEntityTypeForCollection(entityCollection);
		if (entityTypeForCollection == null)
			return null;
		List<IODataProperty> properties = entityTypeForCollection.getProperties();
		if (properties == null)
			return null;
		return properties;
	}
	
	public static List<IODataProperty> getSchemaPropertiesFromComplexType(
			IODataServiceDocument serviceDoc, String complexType) {
		ODataSchema schema = (ODataSchema) serviceDoc.getSchema();
		List<IODataComplexType> complexTypes = schema.getComplexTypes();
		List<IODataProperty> iPropertyList = null;
		// There is no break, so when several complex types share the name, the last one wins.
		// Returns null when none matches.
		for (IODataComplexType iComplexType : complexTypes)
			if (complexType.equals(iComplexType.getName()))
				iPropertyList = iComplexType.getProperties();
		if (iPropertyList == null)
			return null;
		return iPropertyList;
	}
	
	/**
	 * A null dictionary gives null. A missing key falls back to the property name itself, so
	 * "NetAmount" with no entry yields "NetAmount".
	 */
	public static String getLabelFromDictionary(Map<String, String> labelDictionary, String propertyName) {
		String label = null;
		if (labelDictionary != null) {
			label = labelDictionary.get(propertyName);
			if (label == null)
				label = propertyName;
		}
		return label;
	}

}
