/*
 * Wraps one OData entry for a sales order item as typed fields. The fields are copied from the
 * entry on construction, and each setter writes its value back so the serialised payload follows
 * the getters. The single-valued link to the header is read lazily from an inline expansion by
 * getSOHeader and cached, or parsed from a separately fetched payload by SOHeader(String). Both
 * paths take only the first entry. Static label and type dictionaries for the item properties are
 * shared by all instances and filled by loadLabels.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SOItem extends BaseEntityType {
	
	/**
	 * Shared across all SOItem instances and keyed by property name. Both maps are null until
	 * loadLabels runs.
	 */
	private static Map<String, String> soitemLabels;
	private static Map<String, String> soitemTypes;
    
    /**
     * Same pattern as the header's. No date field here uses it; it is only exposed through
     * getDateFormat.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	private String OrderId;
	private String Item;
	private String Material;
	private String Description;
	private String Plant;
	private BigDecimal Quantity;
	private String UoM;
	private BigDecimal Value;
    /**
     * Cached header. Null means it has not been resolved yet, so getSOHeader may retry the inline
     * lookup.
     */
    private SOHeader soheader = null;

    /**
     * Passed on to any SOHeader built from navigation. Both stay null when the new-entity
     * constructor is used.
     */
    private IParser parser;
    private IODataSchema schema;
	
    public SOItem(IODataEntry entry, IParser parser, IODataSchema schema) throws MalformedURLException{
    	super(entry);

       // Each field is read from the entry only here. Later direct changes to the entry do not
       // update them.
       this.OrderId = (String) TypeConverter.getAsString(entry.getPropertyValue("OrderId"));
       this.Item = (String) TypeConverter.getAsString(entry.getPropertyValue("Item"));
       this.Material = (String) TypeConverter.getAsString(entry.getPropertyValue("Material"));
       this.Description = (String) TypeConverter.getAsString(entry.getPropertyValue("Description"));
       this.Plant = (String) TypeConverter.getAsString(entry.getPropertyValue("Plant"));
       this.Quantity = TypeConverter.getAsFloat(entry.getPropertyValue("Quantity"));
       this.UoM = (String) TypeConverter.getAsString(entry.getPropertyValue("UoM"));
       this.Value = TypeConverter.getAsFloat(entry.getPropertyValue("Value"));
 
        this.parser = parser;
        this.schema = schema;
    }

    /**
     * Use this constructor to create a new entity type.
     * @param OrderId
	 * @param Item
     */
    public SOItem(String OrderId, String Item) {
    	// Only OrderId and Item are set on the empty entry. The other fields stay null until their
    	// setters run.
    	super(new ODataEntry());
        setOrderId(OrderId);
        setItem(Item);
    }
    
    public ODataQuery SOHeaderQuery() throws MalformedURLException {
    	// Relative to the entry id: an id of X gives X/SOHeader.
    	return new ODataQuery(this.getEntry().getId() + "/" + "SOHeader");
    }
    
    public SOHeader SOHeader(String payload)throws IllegalArgumentException, ParserException, MalformedURLException {
    	// With no parsed entries, get(0) fails. Only the first entry becomes the header, and any
    	// further entries are ignored. The result is not cached unless loadSOHeader is used.
    	List<IODataEntry> entries = getParsedSDMODataEntries(payload, this.parser, this.schema, "SOItem", "SOHeader");
    	return new SOHeader(entries.get(0), this.parser, this.schema);
    }
    
    public void loadSOHeader(String payload) throws IllegalArgumentException, ParserException, MalformedURLException{
    	// Replaces any cached header, including one read from an inline expansion.
    	setSOHeader(SOHeader(payload));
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
    
    public String getItem() {
        return Item;
    }

    public void setItem(String Item) {
        this.Item = Item;
        getEntry().putPropertyValue("Item", Item);
    }
    public String getMaterial() {
        return Material;
    }

    public void setMaterial(String Material) {
        this.Material = Material;
        getEntry().putPropertyValue("Material", Material);
    }
    public String getDescription() {
        return Description;
    }

    public void setDescription(String Description) {
        this.Description = Description;
        getEntry().putPropertyValue("Description", Description);
    }
    public String getPlant() {
        return Plant;
    }

    public void setPlant(String Plant) {
        this.Plant = Plant;
        getEntry().putPropertyValue("Plant", Plant);
    }
    public BigDecimal getQuantity() {
        return Quantity;
    }

    public void setQuantity(BigDecimal Quantity) {
        this.Quantity = Quantity;
        // Written in full as plain decimal text. A null quantity throws.
        getEntry().putPropertyValue("Quantity", Quantity.toPlainString());
    }
    public String getUoM() {
        return UoM;
    }

    public void setUoM(String UoM) {
        this.UoM = UoM;
        getEntry().putPropertyValue("UoM", UoM);
    }
    public BigDecimal getValue() {
        return Value;
    }

    public void setValue(BigDecimal Value) {
        this.Value = Value;
        // The same conversion and null behaviour as Quantity.
        getEntry().putPropertyValue("Value", Value.toPlainString());
    }
    @Override
    public String getStringPayload() {
        return getEntry().toXMLString();
    }
    
    @Override
    public ODataQuery getEntityQuery() throws MalformedURLException
    {
    	// Uses the entry's self link URL rather than the id that SOHeaderQuery builds on.
    	return new ODataQuery(getEntry().getSelfLink().getUrl());
    }

	public DateFormat getDateFormat() {
		return this.dateFormat;
	}

	 public SOHeader getSOHeader() throws MalformedURLException {
		 // The inline lookup runs only while the cache is null. A header that has been set or
		 // built is returned unchanged.
		 if (this.soheader == null) {
			 List<IODataEntry> entries = getInlineEntries(getEntry(), "SOHeader");
			 // No inline expansion leaves the cache null, and null is returned. An expansion that
			 // is present but empty fails on get(0). Otherwise the first entry becomes the cached
			 // header.
			 if (entries != null) {
				 this.soheader = new SOHeader(entries.get(0),  this.parser, this.schema);
			 }	 
		 }
		 return this.soheader;
	 }

	 public void setSOHeader(SOHeader soheader) {
		 this.soheader = soheader;
	 } 

	public static void loadLabels(IODataServiceDocument service) {
		List<IODataProperty> properties = getSchemaPropertiesFromCollection(service, "SOItems");
		// Both maps are replaced before the null check, so a collection with no properties yields
		// empty dictionaries rather than stale ones.
		soitemLabels = new HashMap<String, String>();
		soitemTypes = new HashMap<String, String>();
		if (properties == null) {
			return;
		}
		for (IODataProperty p : properties) {
			// A repeated property name keeps the label and type of its last occurrence.
			soitemLabels.put(p.getName(), p.getLabel());
			soitemTypes.put(p.getName(), p.getType());
		}
		return;
	}
	 
	public static String getTypeForProperty(String name) {
		// The type dictionary is read through the same helper used for labels.
		return getLabelFromDictionary(soitemTypes, name);
	}
     
	public static String getLabelForProperty(String name) {
		return getLabelFromDictionary(soitemLabels, name);
	}
}
