package com.sap.mobile.lib.parser;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Interface representing an entry in an OData feed.
 *
 */
public interface IODataEntry extends IParserDocument {
    /**
     * cacheState enum for the state and local/server of the operation to be executed .
     */
    public enum cacheState {
        /**
         * The pending operation recorded on an entry through setCachestate. Reordering or
         * inserting constants changes ordinal() and the order of values() for any code that
         * depends on them. The trailing comma is legal Java and adds no constant.
         */
        Updated, Deleted, Inserted,
    }

    /**
     * Name of element.
     */
    public final static String ELEMENT_UPDATED = "updated";

    /**
     * Name of element.
     */
    public final static String ELEMENT_AUTHOR = "author";

    /**
     * Name of element.
     */
    public final static String ELEMENT_NAME = "name";

    /**
     * Name of element. Summary element with attributes
     */
    public final static String ELEMENT_SUMMARY = "summary";

    /**
     * Name of element. Category element with attributes
     */
    public final static String ELEMENT_CATEGORY = "category";

    /**
     * Name of attribute of category element
     */
    public final static String ATTRIBUTE_TERM = "term";

    /**
     * Name of attribute for link element
     */
    public final static String ATTRIBUTE_SEMANTICS = "semantics";

    /**
     * Value of attribute
     */
    public final static String ATTRIBUTE_VALUE_SEMANTICS_ACTION = "action";

    /**
     * Name of element.
     */
    public final static String ELEMENT_TITLE = "title";

    /**
     * Name of element.
     */
    public final static String ELEMENT_ENTRY = "entry";

    /**
     * Name of element.
     */
    public final static String ELEMENT_LINK = "link";

    /**
     * Name of element inside the entry.
     */
    public final static String ELEMENT_PROPERTIES = "properties";

    /**
     * Name of element.
     */
    public final static String ELEMENT_CONTENT = "content";

    /**
     * Defines what the separator is used between levels of complex property keys.
     */
    public final static String PROPERTY_LEVEL_SEPARATOR = " ";

    /**
     * Get the state of the entity in the cache.
     *
     * @return Returns the cache state of the entity.
     */
    public cacheState getCachestate();

    /**
     * Sets the entity's cache state.
     *
     * @param cacheState
     */
    public void setCachestate(cacheState cacheState);

    /**
     * Returns the lastUpdated stamp of the cache. Only when the entity was saved to cache this
     * value will not be null.
     *
     * @return The last time the entity was updated, or null, if it hasn't been saved yet.
     */
    public java.lang.Long getCacheTimestamp();

    /**
     * Sets the entity's updated state.
     *
     * @param updated
     */
    public void setCacheTimestamp(java.lang.Long updated);

    /**
     * Sets the entity's collection id.
     *
     * @param collectionId
     */
    public void setCollectionId(String collectionId);

    /**
     * Returns the entity's collection id.
     */
    public String getCollectionId();

    /**
     * Gets the summary of the Entry.
     *
     * @return
     */
    public String getSummary();

    /**
     * Gets the title of the Entry.
     *
     * @return
     */
    public String getTitle();

    /**
     * Gets the updated field.
     *
     * @return last updated timestamp of the entry.
     */
    public java.util.Date getLastUpdated();

    /**
     * Gets the Entry ETag from the ETag attribute.
     *
     * @return
     */
    public java.lang.String getEtag();

    /**
     * Get the value of selflink from a feed Entry.
     *
     * @return Returns the selfLink, otherwise null.
     */
    public IODataLink getSelfLink();

    /**
     * Get the value of the first subscription link annotation from a feed Entry.
     *
     * @return Returns the subscriptionLink, otherwise null.
     */
    public IODataLink getSubscriptionLink();

    /**
     * Get a list of all links in the entry.
     *
     * @return Returns the entry links.
     */
    public List<IODataLink> getLinks();

    /**
     * Get a list of the action links in the entry.
     *
     * @return Returns the entry action links.
     */
    public List<IODataLink> getActionLinks();

    /**
     * Get a list of all relatedData links in the entry.
     *
     * @return Returns a list of relateddata links.
     */
    public List<IODataLink> getRelatedDataLinks();

    /**
     * Get a list of properties in the keys role.
     *
     * @return Returns the keys related to the entry.
     */
    public Map<String, String> getKeyPropertyValues();

    /**
     * Sets the id of the entry.
     *
     * @param id
     */
    public void putId(String id) throws IllegalArgumentException;

    /**
     * Returns the MediaSrc already set for the Entry. If there is no MediaSrc it returns null.
     *
     * @return Returns the edit media link of the entry, or null, if there is no edit media link.
     */
    public String getMediaSrc();

    /**
     * Sets the media source.
     *
     * @param mediaSrc
     */
    public void putMediaSrc(String mediaSrc);

    /**
     * Sets the content type.
     *
     * @param contentType
     */
    public void putContentType(String contentType);

    /**
     * Returns the content type.
     */
    public String getContentType();

    /**
     * Returns true if Entry is marked as local.
     *
     * @return Returns true is the entry is local, otherwise false.
     */
    public boolean getIsLocal();

    /**
     * Set value of local state for entity.
     *
     * @param local
     */
    public void setIsLocal(boolean local);

    /**
     * Returns a map of QNames =&gt; values for atom properties in the entry (not in properties
     * element).
     *
     * @return Returns a map of the Qname values of the properties.
     */
    public Map<String, String> getPropertyValues();

    /**
     * Returns a list of values for atom properties to which the qname filter returns true (=keep).
     *
     * @return Returns a string of property values for the specified QNames.
     */
    public List<String> getPropertyValues(List<String[]> qnames);

    /**
     * Returns the m:properties element of the entry, whether it sits under atom:content or
     * directly under the entry (media entries).
     *
     * @return the properties document, or null if the entry has none
     */
    public IParserDocument getPropertiesDocument();

    /**
     * Returns a list of all the Properties of the entry
     *
     * @return Returns the properties of the entry.
     */
    public List<IODataProperty> getPropertiesData();

    /**
     * Returns a list of the Properties of the entry that have the given attribute value.
     *
     * @return Returns a list of the properties of the given entry that have the argument attribute
     *         value brought up.
     */
    public List<IODataProperty> getPropertiesDataWithAttribute(String propertyAttributeKey,
            String propertyAttributeValue);

    /**
     * Odata Properties with the Given attribute
     *
     * @param propertyAttributeKey
     * @param propertyAttributeValue
     * @param addByDefault
     * @return Odata properties with attribute in atom properties
     */
    public List<IODataProperty> getPropertiesDataWithAttribute(String propertyAttributeKey,
            String propertyAttributeValue, boolean addByDefault);

    /**
     * Put the value of a key for the entry. The first argument is the property path, which is
     * composed of
     * <ul>
     * <li>(Optional) location within the entry document (see RFC 2396)</li>
     * <li>property namespace/name</li>
     * <li>(Optional) subproperty attribute</li>
     * </ul>
     * Example: 'd:customer/d:Name/d:FormattedName' refers to the subproperty of one of the
     * namespace prefixes must be defined in the document. Another example: 'd:ProductID' refers to
     * the property below the properties element with the anchor
     *
     * @param key
     * @param value
     */
    public void putPropertyValue(String key, String value);

    /**
     * Sets a property value. if addkey is true, key is also added to property with SAP:addkey=true
     * parameter
     */
    public void putPropertyValue(String key, String value, boolean addKey);

    /**
     * Uses the ODataParser method buildComplexProperty to compose an atom:entry from the object
     * itself.
     *
     * @param propertyPath the path to the property/properties to be broken down to sub-properties
     */
    public void putComplexPropertyValue(String value, String... propertyPath);


    /**
     * Returns the value of the property parsed into its type.
     *
     * @see #getPropertyValue(String...)
     * @param <T> - return type of the property
     * @param propertyPath the property path
     * @return parsed property value
     * @throws ClassCastException if the property value cannot be cast
     */
    public <T> T getPropertyValueParsed(String... propertyPath) throws ClassCastException;


    /**
     * Returns the string value of the property at the given path.
     */
    public String getPropertyValue(String... propertyPath) throws IllegalArgumentException;

    /**
     * Gets the author name from the ODataEntry only from the child element.
     *
     * @return Returns the author of the entry only from the child element, otherwise null.
     */
    public String getAuthorName();

    /**
     * Set the author name on the ODataEntry
     *
     * @param authorName String representing the name of the author
     */
    public void setAuthorName(String authorName);

    /**
     * Like the other list getters here, this declares no checked exception. Unlike
     * getPropertiesDataWithAttribute, it takes no attribute key or value, so the selection rule
     * lives entirely in the implementation.
     */
    public List<IODataProperty> getGPVisibleInListPropertiesData();

    /**
     * Detail-view counterpart of getGPVisibleInListPropertiesData. The same property can appear in
     * both lists, because nothing here makes them exclusive.
     */
    public List<IODataProperty> getGPVisibleInDetailPropertiesData();

    /**
     * Selects by a GP flag, while getSAPSearchablePropertiesData below selects by a separate flag.
     * The two results need not match.
     */
    public List<IODataProperty> getGPUseInSearchPropertiesData();

    /**
     * See getGPUseInSearchPropertiesData. Callers that want every searchable property may need to
     * combine both lists.
     */
    public List<IODataProperty> getSAPSearchablePropertiesData();

    /**
     * Icons are typed as IODataIcon rather than IODataLink, so they do not show up in getLinks,
     * getActionLinks or getRelatedDataLinks.
     */
    public List<IODataIcon> getIcons();

    /**
     * Returned as a plain String, unlike the link getters, which return IODataLink.
     */
    public String getFilterUrl();

    /**
     * Setter paired with getSummary.
     */
    public void setSummary(String summary);

    /**
     * Setter paired with getTitle.
     */
    public void setTitle(String title);

    /**
     * IParser also takes the schema as a separate argument in parseODataFeed, parseODataEntries
     * and buildODataEntryRequestBody. Keep that argument consistent with the schema held by the
     * entry.
     */
    public IODataSchema getSchema();

    /**
     * Replaces the schema that getSchema returns.
     */
    public void setSchema(IODataSchema schema);

    /**
     * Counterpart of putId, which can reject an id with IllegalArgumentException.
     * ICache.updateEntry finds the cached entry with the same ID, and ICache.deleteEntry takes
     * this id as its key, so changing the id after caching breaks that match.
     */
    public String getId();

}
