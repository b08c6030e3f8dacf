/*
 * Wraps one OData entry for a sales order header as typed fields. The fields are copied from the
 * entry once, in the first constructor. Each setter writes its value back to the entry, so
 * getStringPayload serialises what the getters return. The item navigation can come from an inline
 * expansion, which getSOItems reads lazily and caches, or from a separately fetched payload, which
 * SOItems parses with the parser and schema kept from construction. Static label and type
 * dictionaries are shared by all instances and filled by loadLabels from the service document.
 */
package com.selraro.salesorderxx.v1.entitytypes;

import com.sap.gwpa.proxy.BaseEntityType;
import com.sap.gwpa.proxy.ODataQuery;
import com.sap.gwpa.proxy.TypeConverter;
import com.sap.mobile.lib.parser.IODataEntry;
import com.sap.mobile.lib.parser.IODataProperty;
import com.sap.mobile.lib.parser.IODataSchema;
import com.sap.mobile.lib.parser.IODataServiceDocument;
import com.sap.mobile.lib.parser.IParser;
import com.sap.mobile.lib.parser.ODataEntry;
import com.sap.mobile.lib.parser.ParserException;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SOHeader extends BaseEntityType {
	
	/**
	 * Shared by every SOHeader and keyed by property name. Both maps stay null until loadLabels
	 * runs, and each call to it replaces them.
	 */
	private static Map<String, String> soheaderLabels;
	private static Map<String, String> soheaderTypes;
	
	/**
	 * Per-instance format for DocumentDate: the date, a literal T, then the time to the second. It
	 * has no zone or fraction and uses the JVM default time zone.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    private String OrderId;
	private String DocumentType;
	private Date DocumentDate;
	private String CustomerId;
	private String SalesOrg;
	private String DistChannel;
	private String Division;
	private BigDecimal OrderValue;
	private String Currency;
    /**
     * Cache for the item navigation. Null means it has not been resolved yet, so getSOItems may
     * look it up again.
     */
    private List<SOItem> soitems = null;

    /**
     * Kept only to hand on to SOItem instances and to payload parsing. The new-entity constructor
     * leaves both null.
     */
    private IParser parser;
    private IODataSchema schema;
	
    public SOHeader(IODataEntry entry, IParser parser, IODataSchema schema) throws MalformedURLException{
    	super(entry);

        // Each field is copied from the entry only here. Later direct changes to the entry are not
        // reflected in these fields.
        this.OrderId = (String) TypeConverter.getAsString(entry.getPropertyValue("OrderId"));
       this.DocumentType = (String) TypeConverter.getAsString(entry.getPropertyValue("DocumentType"));
       this.DocumentDate = TypeConverter.getAsDate(entry.getPropertyValue("DocumentDate"));
       this.CustomerId = (String) TypeConverter.getAsString(entry.getPropertyValue("CustomerId"));
       this.SalesOrg = (String) TypeConverter.getAsString(entry.getPropertyValue("SalesOrg"));
       this.DistChannel = (String) TypeConverter.getAsString(entry.getPropertyValue("DistChannel"));
       this.Division = (String) TypeConverter.getAsString(entry.getPropertyValue("Division"));
       this.OrderValue = TypeConverter.getAsFloat(entry.getPropertyValue("OrderValue"));
       this.Currency = (String) TypeConverter.getAsString(entry.getPropertyValue("Currency"));
 
        this.parser = parser;
        this.schema = schema;
    }

    /**
     * Use this constructor to create a new entity type.
     * @param OrderId
     */
    public SOHeader(String OrderId) {
    	// Starts from an empty entry, so only OrderId is set. The other fields stay null until
    	// their setters run.
    	super(new ODataEntry());
        setOrderId(OrderId);
    }
    
    public ODataQuery SOItemsQuery() throws MalformedURLException {
       	// Navigation path relative to the entry id: an id of X gives X/SOItems. getEntityQuery
       	// uses the self link instead.
       	return new ODataQuery(this.getEntry().getId() + "/" + "SOItems");
     }
    
    public List<SOItem> SOItems(String payload) throws IllegalArgumentException, ParserException, MalformedURLException {
    	// Parses a payload fetched with SOItemsQuery. Each entry becomes an SOItem that shares
    	// this header's parser and schema. The result is not cached unless loadSOItems is used.
    	List<IODataEntry> entries = getParsedSDMODataEntries(payload, this.parser, this.schema, "SOHeader", "SOItems");
    	List<SOItem> result = new LinkedList<SOItem>();
    	for (IODataEntry entry : entries) {
    		result.add(new SOItem(entry, this.parser, this.schema));
    	}
    	return result;
    }
    
    public void loadSOItems(String payload) throws IllegalArgumentException, ParserException, MalformedURLException {
    	// Replaces any cached items, whether they came from an inline expansion or an earlier
    	// load.
    	setSOItems(SOItems(payload));
    }
     
    public String getOrderId() {
        return OrderId;
    }

    /**
     * Every setter updates both the field and the entry, which keeps the serialised payload in
     * step with the getters.
     */
    public void setOrderId(String OrderId) {
        this.OrderId = OrderId;
        getEntry().putPropertyValue("OrderId", OrderId);
    }
    
    public String getDocumentType() {
        return DocumentType;
    }

    public void setDocumentType(String DocumentType) {
        this.DocumentType = DocumentType;
        getEntry().putPropertyValue("DocumentType", DocumentType);
    }
    public Date getDocumentDate() {
        return DocumentDate;
    }

    public void setDocumentDate(Date DocumentDate) {
        this.DocumentDate = DocumentDate;
        // The entry holds text in dateFormat's pattern, while the field keeps the Date itself.
        getEntry().putPropertyValue("DocumentDate", dateFormat.format(DocumentDate));
    }
    public String getCustomerId() {
        return CustomerId;
    }

    public void setCustomerId(String CustomerId) {
        this.CustomerId = CustomerId;
        getEntry().putPropertyValue("CustomerId", CustomerId);
    }
    public String getSalesOrg() {
        return SalesOrg;
    }

    public void setSalesOrg(String SalesOrg) {
        this.SalesOrg = SalesOrg;
        getEntry().putPropertyValue("SalesOrg", SalesOrg);
    }
    public String getDistChannel() {
        return DistChannel;
    }

    public void setDistChannel(String DistChannel) {
        this.DistChannel = DistChannel;
        getEntry().putPropertyValue("DistChannel", DistChannel);
    }
    public String getDivision() {
        return Division;
    }

    public void setDivision(String Division) {
        this.Division = Division;
        getEntry().putPropertyValue("Division", Division);
    }
    public BigDecimal getOrderValue() {
        return OrderValue;
    }

    public void setOrderValue(BigDecimal OrderValue) {
        this.OrderValue = OrderValue;
        // Written in full as plain decimal text. A null value throws.
        getEntry().putPropertyValue("OrderValue", OrderValue.toPlainString());
    }
    public String getCurrency() {
        return Currency;
    }

    public void setCurrency(String Currency) {
        this.Currency = Currency;
        getEntry().putPropertyValue("Currency", Currency);
    }
    @Override
    public String getStringPayload() {
        // Built from the entry, so it carries setter changes but nothing held in the item cache.
        return getEntry().toXMLString();
    }
    
    @Override
    public ODataQuery getEntityQuery() throws MalformedURLException
    {
    	// Uses the entry's self link URL, not the id that the navigation query builds on.
    	return new ODataQuery(getEntry().getSelfLink().getUrl());
    }

	public DateFormat getDateFormat() {
		return this.dateFormat;
	}

	 public List<SOItem> getSOItems() throws MalformedURLException {
		 // Looks up the inline SOItems expansion only while the cache is null. Once the list is
		 // built or set, it is returned as is.
		 if (this.soitems == null) {
			 List<IODataEntry> entries = getInlineEntries(getEntry(), "SOItems");
			 // With no inline expansion the cache stays null and null is returned. An empty
			 // expansion gives an empty list, which is cached.
			 if (entries != null) {
				 this.soitems = new LinkedList<SOItem>();
					for (IODataEntry entry : entries) {
						this.soitems.add(new SOItem(entry, parser, this.schema));
					}
			 }	 
		 }
		 return this.soitems; 
	 }
	 
	 public void setSOItems(List<SOItem> soitems) {
		 this.soitems = soitems;
	 } 

	public static void loadLabels(IODataServiceDocument service) {
		List<IODataProperty> properties = getSchemaPropertiesFromCollection(service, "SOHeaders");
		// Both maps are replaced before the null check, so a collection with no properties leaves
		// empty dictionaries rather than earlier ones.
		soheaderLabels = new HashMap<String, String>();
		soheaderTypes = new HashMap<String, String>();
		if (properties == null) {
			return;
		}
		for (IODataProperty p : properties) {
			// A repeated property name keeps the label and type of its last occurrence.
			soheaderLabels.put(p.getName(), p.getLabel());
			soheaderTypes.put(p.getName(), p.getType());
		}
		return;
	}
	 
	public static String getTypeForProperty(String name) {
		// The type dictionary goes through the same lookup helper as the labels.
		return getLabelFromDictionary(soheaderTypes, name);
	}
     
	public static String getLabelForProperty(String name) {
		return getLabelFromDictionary(soheaderLabels, name);
	}
}
