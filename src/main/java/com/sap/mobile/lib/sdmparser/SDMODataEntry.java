/*
 * Represents one OData entry as an Atom-style parser document. It is built either from parsed XML
 * or from a Gson JsonObject that materialize converts into the same element tree the first time a
 * reader needs it. Property readers look for the m:properties element either inside atom:content
 * or at the top level, and cache which layout they found until a document is inserted. When a
 * schema is set, the collection id (taken from the last segment of the entry id) selects the
 * entity type, whose property objects are filled with this entry's values, converted to Java types
 * or filtered by metadata attributes. Links and icons get the service base URL, a $filter URL is
 * built from the key values, and persistence writes the collection id after the base document.
 */
package com.sap.mobile.lib.sdmparser;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sap.mobile.lib.parser.IODataComplexType;
import com.sap.mobile.lib.parser.IODataEntityType;
import com.sap.mobile.lib.parser.IODataEntry;
import com.sap.mobile.lib.parser.IODataIcon;
import com.sap.mobile.lib.parser.IODataLink;
import com.sap.mobile.lib.parser.IODataProperty;
import com.sap.mobile.lib.parser.IODataSchema;
import com.sap.mobile.lib.parser.IParserDocument;
import com.sap.mobile.lib.parser.ODataIcon;
import com.sap.mobile.lib.parser.ODataLink;
import com.sap.mobile.lib.parser.ParserDocument;
import com.sap.mobile.lib.persistence.PersistenceException;
import com.sap.mobile.lib.sdmpersistence.SDMPersistenceException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.ParseException;

/**
 * This class is used for managing OData entry data.
 */
@Deprecated
public class SDMODataEntry extends ParserDocument implements
		IODataEntry {
	/**
	 * Pieces of the query that getFilterUrl builds. The spaces around "eq" and "and" are part of
	 * the constants, so callers append no separators of their own.
	 */
	protected static final String FILTER = "$filter";
	protected static final String FILTER_EQ = " " + "eq" + " ";
	protected static final String FILTER_AND = " " + "and" + " ";
	/**
	 * The three states of arePropertiesUnderContent: not yet probed, m:properties found under
	 * atom:content, or not found there.
	 */
	protected static final int TRUE = 1;
	protected static final int FALSE = -1;
	protected static final int NOT_TESTED = 0;
	/**
	 * Group 1 is the millisecond count, which may be negative, and group 2 is an optional signed
	 * offset. Both "/Date(-1000)/" and "/Date(0+0100)/" match; the offset only decides which
	 * format pattern materialize uses.
	 */
	protected static final Pattern JSON_DATE = Pattern.compile("/Date\\((-?\\d+)([+-]\\d+)?\\)/");
	/**
	 * Cache state, timestamp and local flag of this entry instance.
	 */
	protected IODataEntry.cacheState Cachestate = null;
	protected Long cache_timestamp;
	protected boolean isLocalEntry = false;
	private static final long serialVersionUID = 1L;
	protected String collectionId;
	protected IODataSchema schema;
	protected JsonObject jsonObject;
	/**
	 * False only after the JsonObject constructor. Every reader calls materialize, which checks
	 * this flag before it builds the element tree.
	 */
	private boolean isMaterialized = true;
	/**
	 * Caches the layout probe that getPropertiesDocument and getPropertyValue share. putDocument
	 * resets it to NOT_TESTED because an inserted document can change where m:properties lives.
	 */
	private int arePropertiesUnderContent = NOT_TESTED;
	/**
	 * Written as the content element's type attribute whenever a put method has to create
	 * m:properties under atom:content.
	 */
	private String content_type = "application/atom+xml;type=entry";
	
	/**
	 * Constructor creates empty entry document.
	 */
	public SDMODataEntry() {
		super("entry");
		String prefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		setElementName(prefix + ":" + "entry");
	}
	
	/**
	 * This constructor is to be used for persisting large documents 
	 * without parsing them on the parser level
	 * @param entry JSON object holding the entry data.
	 */
	public SDMODataEntry(JsonObject entry) {
		super("entry",true);
		String prefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		setElementName(prefix + ":" + "entry");
		jsonObject = entry;
		// The JSON is only stored here. It is converted by the first reader that calls
		// materialize.
		isMaterialized = false;
	}	
	
	/**
	 * Constructor creates new entry document using another XML document
	 * as source.
	 * @param document document to get data from.
	 */
	public SDMODataEntry(ParserDocument document) {
		super(document);
	}
	
	/**
	 * Constructor for handling inherited class parser construction.
	 */
	public SDMODataEntry(boolean isComplex) {
		super(isComplex);
	}
	
	protected SDMODataEntry(int[] routes, String[] values) {
		super(routes, values);
	}
	
	/**
	 * Constructor creates empty entry document.
	 * @param schema the data schema.
	 */
	public SDMODataEntry(IODataSchema schema) {
		// Runs the no-argument constructor first, so the element name is already set when the
		// schema is attached.
		this();
		this.schema = schema;
	}
	
	/**
	 * Constructor creates new entry document using another XML document
	 * as source.
	 * @param document document to get data from.
	 * @param schema the data schema.
	 */
	public SDMODataEntry(ParserDocument document, IODataSchema schema){
		this(document);
		this.schema = schema;
	}

	/**
	 * @return Etag of the entry.
	 */
	@Override
	public String getEtag() {
		return getAttribute("m:etag");
	}

	@Override
	public String getCollectionId() {
		// Parsed lazily from the entry id. If the id is missing, collectionId stays null and every
		// later call tries to parse it again.
		if (collectionId == null) {
			parseCollectionId();
		}
		return collectionId;
	}
	
	@Override
	public void setCollectionId(String collectionId) {
		this.collectionId = collectionId;
	}

	@Override
	public String getId() {
		// Materializes first because, for JSON-backed entries, the id comes from the "__metadata"
		// uri.
		materialize();
		String prefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		return getValue(prefix + ":" + "id");
	}
		
	@Override
	public void putId(String id) {
		if (id == null) {
			throw new IllegalArgumentException("Argument 'id' must not be null.");
		}
		String prefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		// Writes straight into the element tree without materializing. This is what lets
		// materialize itself call putId.
		putValue(id, prefix + ":" + "id");
	}

	@Override
	public void putContentType(String contentType) {
		if (contentType == null) {
			throw new IllegalArgumentException("Argument 'contentType' must not be null.");
		}
		String prefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		// Stores the value as the "type" attribute of the atom content element, creating the route
		// through putAttribute.
		putAttribute(contentType, prefix + ":" + "content", "type");
	}

	@Override
	public String getContentType() {
		materialize();
		String prefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		return getAttribute(prefix + ":" + "content", "type");
	}

	@Override
	public void putMediaSrc(String mediaSrc) {
		if (mediaSrc == null) {
			throw new IllegalArgumentException("Argument 'mediaSrc' must not be null.");
		}
		String prefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		putAttribute(mediaSrc, prefix + ":" + "content", "src");
	}

	@Override
	public String getMediaSrc() {
		materialize();
		String prefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		return getAttribute(prefix + ":" + "content", "src");
	}
	
	@Override
	public String getTitle() {
		materialize();
		String prefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		return getValue(prefix + ":" + "title");
	}
	
	@Override
	public String getSummary() {
		materialize();
		String prefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		return getValue(prefix + ":" + "summary");
	}
	
	@Override
	public IParserDocument getPropertiesDocument() {
		materialize();
		IParserDocument result = null;
		
		String atomPrefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		String mPrefix = prefixMapping.get("http://schemas.microsoft.com/ado/2007/08/dataservices/metadata");
		
		// Only the first call (or the first after putDocument) probes. A hit returns at once, and
		// a miss records FALSE so later calls skip the nested lookup.
		if (arePropertiesUnderContent == NOT_TESTED) {
			result = getDocument(atomPrefix + ":" + "content", mPrefix + ":" + "properties");
			if (result != null) {
				arePropertiesUnderContent = TRUE;
				return result;
			} else {
				arePropertiesUnderContent = FALSE;
			}
		}
		
		// With FALSE, only a top-level m:properties is tried. The result is null when neither
		// layout exists.
		if (arePropertiesUnderContent == TRUE) {
			result = getDocument(atomPrefix + ":" + "content", mPrefix + ":" + "properties");
		} else {
			result = getDocument(mPrefix + ":" + "properties");
		}
		
		return result;
	
	}
	
	@Override
	public List<String> getPropertyValues(List<String[]> propertyPaths) {
		materialize();
		List<String> resultList = new ArrayList<String>();
		
		IParserDocument parent = getPropertiesDocument();
		
		// Null and empty paths are skipped without a placeholder, so the result can be shorter
		// than the input. Each path is relative to the properties element, and a missing value
		// adds null.
		for (String[] path: propertyPaths) {
			if ((path == null)||(path.length == 0)) {
				continue;
			}
			resultList.add(parent.getValue(path));
		}
		
		return resultList;
	}
	
	@Override
	public String getPropertyValue(final String... propertyPath) {
		materialize();
		
		String result;
		if (propertyPath == null) {
			throw new IllegalArgumentException("Argument 'propertyPath' must not be null.");
		}
		// Complex function-import results use their own lookup, and an empty path is not rejected
		// on this branch.
		if (isComplexEntity) {
			result = getFunctionImportComplexPropertyValue(propertyPath);
		} else {
			if (propertyPath.length == 0) {
				throw new IllegalArgumentException("Argument 'propertyPath' must contain at least one property name.");
			}
			
			String atomPrefix = prefixMapping.get("http://www.w3.org/2005/Atom");
			String mPrefix = prefixMapping.get("http://schemas.microsoft.com/ado/2007/08/dataservices/metadata");
			
			int n = propertyPath.length;
			

			// Uses the same cached probe as getPropertiesDocument, so both methods agree on the
			// layout.
			if (arePropertiesUnderContent == NOT_TESTED) {
				ParserDocument testPropertiesDocument = getDocument(atomPrefix + ":" + "content", mPrefix + ":" + "properties");
				arePropertiesUnderContent = (testPropertiesDocument!=null)? TRUE : FALSE;
			}
			
			String[] fullPath;
			// For the path ("Address", "City") under atom:content, the route becomes {atom
			// content, m properties, "Address", "City"}. Without atom:content it has one element
			// less.
			if (arePropertiesUnderContent == TRUE) {
				fullPath = new String[n + 2];
				fullPath[0] =  atomPrefix + ":" + "content";
				fullPath[1] =  mPrefix + ":" + "properties";
				System.arraycopy(propertyPath, 0, fullPath, 2, n);		
			} else {
				fullPath = new String[n + 1];
				fullPath[0] =  mPrefix + ":" + "properties";
				System.arraycopy(propertyPath, 0, fullPath, 1, n);		
			}
			
			result = getValue(fullPath);	
		}
		return result;	
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> T getPropertyValueParsed(final String... propertyPath) throws ClassCastException {
		materialize();

		if (propertyPath == null) {
			throw new IllegalArgumentException("Argument 'propertyPath' must not be null!");
		}
		int pathLength = propertyPath.length;
		if (pathLength == 0) {
			throw new IllegalArgumentException("Argument 'propertyPath' must not be empty!");
		}
		
		// Reads the raw string first. An absent value ends the method with null before any schema
		// is needed.
		String propertyValue = getPropertyValue(propertyPath);
		Object result = propertyValue;
		if(result == null) {
			return null;
		}
		
		// Get first property element
		String propertyName = propertyPath[0];
		if (propertyName == null) {
			throw new IllegalArgumentException("Argument 'propertyPath' must contain null!");
		}

		// Get schema
		if(schema == null) {
			throw new IllegalAccessError("Invalid state, schema is not set for the entry.");
		}
		
		// Get entity type for collection
		IODataEntityType entityType = schema.getEntityTypeForCollection(getCollectionId());
		if(entityType == null) {
			throw new IllegalAccessError("Invalid state, invalid schema or collectionId is set for the entry.");
		}

		// Get first property from schema data
		IODataProperty property = entityType.getProperty(propertyName);
		if(property == null) {
			return null;
		}
		
		// fill data from entry into schema data in order to get the type and attributes
		fillPropertyData(property);
		
		for (int i = 1 ; i < pathLength ; i++) {
			propertyName = propertyPath[i];
			if (propertyName == null) {
				throw new IllegalArgumentException("Argument 'propertyPath' must contain null!");
			}
			property = property.getChildPropertyData(propertyName);
			if (property == null) {
				return null;
			}
		}
		
		// A complex target is returned as the IODataProperty itself, with its filled children,
		// rather than as a converted value.
		if(property.isComplex()) {
			return (T)property;
		}
		
		String propertyType = property.getType();
		if(propertyType == null) {
			return (T)result;
		}
		
		// For example, "Edm.Int32" becomes "INT32" and selects the Integer branch. A type without
		// the prefix is used as it is after upper-casing.
		propertyType = propertyType.toUpperCase();
		if(propertyType.startsWith("EDM.")) {
			propertyType = propertyType.substring("EDM.".length());
		}
		
		try{
			// A type name that is not an enum constant makes valueOf throw
			// IllegalArgumentException. That, like any number-format or date failure, ends in the
			// catch below as a ClassCastException.
			switch(IParserDocument.EDMSIMPLETYPES.valueOf(propertyType)) {
			case BOOLEAN: 
				return (T)Boolean.valueOf(Boolean.parseBoolean(propertyValue));
			case INT16: 
				return (T)Short.valueOf(Short.parseShort(propertyValue));
			case INT32:
				return (T)Integer.valueOf(Integer.parseInt(propertyValue));
			case INT64:
				return (T)Long.valueOf(Long.parseLong(propertyValue));
			case DOUBLE:
				return (T)Double.valueOf(Double.parseDouble(propertyValue));
			case SINGLE:
			case FLOAT:
				return (T)Float.valueOf(Float.parseFloat(propertyValue));
			case DECIMAL:
				return (T)new BigDecimal(propertyValue);
			case SBYTE:
			case BYTE:
				return (T)Byte.valueOf(Byte.parseByte(propertyValue));
			case BINARY:
				// Returns the bytes of the string as it stands, in the platform default charset.
				// No Base64 or hex decoding is done.
				return (T)propertyValue.getBytes();
			case TIME:
				// Duration values are turned into milliseconds by parseEdmTime.
				return (T)Long.valueOf(parseEdmTime(propertyValue));				
			case DATETIME:
			{
				// Patterns are tried in the order EDMDATETIME_PATTERNS lists them, and the first
				// one that parses wins, so an earlier, looser pattern takes precedence.
				for(String pattern : EDMDATETIME_PATTERNS) {
					try{
						// Try each pattern until one parses the value
						DateFormat df = new SimpleDateFormat(pattern);
						Date resultDate = df.parse(propertyValue);
						return (T)resultDate;
					} catch(Exception e) {
						// Exception is thrown for all the patterns
						// which are not matching
						continue;
					}
				}
				// Thrown only after every pattern has failed. The catch below converts it to
				// ClassCastException.
				throw new ParseException("DateTime value could not be parsed.");
			}
			case DATETIMEOFFSET:
			{
				for(String pattern : EDMDATETIMEOFFSET_PATTERNS) {
					try{
						// Try each pattern until one parses the value
						DateFormat df = new SimpleDateFormat(pattern);
						Date resultDate = df.parse(propertyValue);
						return (T)resultDate;
					} catch(Exception e) {
						// Exception is thrown for all the patterns
						// which are not matching
						continue;
					}
				}
				throw new ParseException("DateTimeOffset value could not be parsed.");
			}
			default:
				return (T)result;
			}
		} catch(Exception e) {
			// Exception while parsing the value.
			throw new ClassCastException("Property value could not cast to the expected type");
		}
		
	}
	
	protected long parseEdmTime(String value) {
    	// Group numbers follow from counting opening parentheses, which is why the inner digit
    	// groups are the even ones first. In the time part, after 'T', hours are 9, minutes 11,
    	// whole seconds 13 and fraction digits 15. A 'M' before the 'T' is read as months.
    	String patternStr = "P((\\d+)Y)?((\\d+)M)?((\\d+)D)?(T((\\d+)H)?((\\d+)M)?((\\d+)(\\.(\\d+))?S)?)?";
    	int YEAR_GROUP = 2;
    	int MONTH_GROUP = 4;
    	int DAY_GROUP = 6;
    	int HOUR_GROUP = 9;
    	int MINUTE_GROUP = 11;
    	int SECONDS_GROUP = 13;
    	int MILLISECONDS_GROUP = 15;
    	
    	// Starts at the epoch, so the fields added below give the duration as an absolute
    	// millisecond count.
    	Date result = new Date(0);

		Pattern p = Pattern.compile(patternStr);
		Matcher m = p.matcher(value);

		// find, not matches, is used: the value only has to contain a 'P' somewhere. A value
		// without one throws ParseException, which is unchecked.
		if (!m.find()) { 
			throw new ParseException();
		}
		
		String year = m.group(YEAR_GROUP);
		String month = m.group(MONTH_GROUP);
		String day = m.group(DAY_GROUP);
		String hour = m.group(HOUR_GROUP);
		String minute = m.group(MINUTE_GROUP);
		String second = m.group(SECONDS_GROUP);
		String millisecond = m.group(MILLISECONDS_GROUP);
		
		// Each present field is added through a Calendar, in the order shown. For "PT2H30M" the
		// date fields are null, 2 hours and 30 minutes are added, and the result is 9000000 ms.
		result = addToDateField(result, Calendar.YEAR, year);
		result = addToDateField(result, Calendar.MONTH, month);
		result = addToDateField(result, Calendar.DATE, day);
		
		result = addToDateField(result, Calendar.HOUR_OF_DAY, hour);
		result = addToDateField(result, Calendar.MINUTE, minute);
		result = addToDateField(result, Calendar.SECOND, second);
		// The fraction digits are read as thousandths: ".5" is 500 ms, digits past the third are cut.
		result = addToDateField(result, Calendar.MILLISECOND, millisecond == null ? null : (millisecond + "00").substring(0, 3));
				
		return result.getTime();
    }
    
    /**
     * A null or empty text leaves the date unchanged. Text that is not an int throws
     * ParseException. The Calendar uses the default time zone, and its add rolls larger fields
     * over as needed.
     */
    private static Date addToDateField(Date date, int fieldId, String value) {
		if ((value != null)&&(value.length() > 0)) {
			try {
				int val = Integer.parseInt(value);
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				cal.add(fieldId, val);
				date = cal.getTime();				
			} catch (Exception e) {
				throw new ParseException();
			}
		}
		return date;
	}
	
	@Override
	public Map<String, String> getPropertyValues() {
		materialize();
		
		Map<String, String> resultMap = new HashMap<String, String>();		
	
		// getPropertiesData throws when no schema is set, and returns an empty list when no entity
		// type is found.
		List<IODataProperty> properties = getPropertiesData();
		for (IODataProperty property:properties) {
			addPropertyValues(property, resultMap, "");
		}
		
		return resultMap;
	}

	protected void addPropertyValues(IODataProperty property, 
									 Map<String, String> values,
									 String pathString) {
		// Builds space-separated keys. A complex "Address" with a child "City" yields the key
		// "Address City", and simple top-level properties use their plain name.
		StringBuilder fullPath = new StringBuilder(pathString);
		if (fullPath.length() > 0) {
			fullPath.append(" ");
		}
		fullPath.append(property.getName());
		if (!property.isComplex()) {
			values.put(fullPath.toString(), property.getValue());
		} else {
			for (IODataProperty childProperty : property.getChildPropertiesData()) {
				addPropertyValues(childProperty, values, fullPath.toString());
			}
		}
	}
	
	@Override
	public Map<String, String> getKeyPropertyValues() {
		materialize();
		
		// Without a schema or a matching entity type, the result is an empty map rather than an
		// error.
		if (schema == null) {
			return new HashMap<String, String>();
		}
		
		if (collectionId == null) {
			parseCollectionId();
		}
		IODataEntityType entityType = schema.getEntityTypeForCollection(collectionId);
		if(entityType == null){
			return new HashMap<String, String>();
		}

		List<String> keyPropertyNames = entityType.getKeyPropertyNames();
		Map<String, String> resultMap = new HashMap<String, String>();
		// A key property that has no value in the entry is still put in the map, with null.
		for (String keypropertyName:keyPropertyNames) {
			resultMap.put(keypropertyName, getPropertyValue(keypropertyName));
		}
		return resultMap;
	}
	
	@Override
	public String getFilterUrl() {
		materialize();
		// Needs a schema with a service document; there is no null check for either.
		String baseUrl = schema.getServiceDocument().getBaseUrl();
		StringBuffer stringBuffer = new StringBuffer(baseUrl);
		if(!baseUrl.endsWith("/")) {
			stringBuffer.append('/');
		}
		stringBuffer.append(getCollectionId());
		stringBuffer.append('?');
		stringBuffer.append(FILTER);
		stringBuffer.append('=');

		// Key order follows HashMap iteration, so with several keys the order of the "and" clauses
		// is not fixed.
		boolean first = true;
		Map<String, String> keyProperties = getKeyPropertyValues();
		for(Map.Entry<String, String> propertyEntry : keyProperties.entrySet()) {
			String key = propertyEntry.getKey();
			String value = propertyEntry.getValue();
			// A missing key value is written as the quoted text null.
			if (value == null) {value = "null";}
			if(first) {
				first = false;
			} else {
				stringBuffer.append(FILTER_AND);
			}
			// single quotes inside an OData string literal are doubled
			stringBuffer.append(key)
				.append(FILTER_EQ)
				.append('\'')
				.append(value.replace("'", "''"))
				.append('\'');
		}
		return stringBuffer.toString();
	}
	
	@Override
	public List<IODataProperty> getPropertiesData() {
		materialize();
		
		// Get entity type for collection id
		// Return properties
		
		if(schema == null) {
			throw new IllegalArgumentException("SDMOData schema should be set by setSchema method to use this method");
		}
		
		// The collection id selects the entity type. It stays null, and an empty list is returned,
		// when the entry has no id.
		if (collectionId == null) {
			parseCollectionId();
		}
		
		if(schema == null || collectionId == null) {
			return new ArrayList<IODataProperty>();
		}
		
		IODataEntityType entityType = schema.getEntityTypeForCollection(collectionId);
		if(entityType == null){
			return new ArrayList<IODataProperty>();
		}
		
		// Values are set on the property objects the entity type returns, and those same objects
		// are returned to the caller.
		List<IODataProperty> properties = entityType.getProperties();
		
		for(IODataProperty property : properties) {
			fillPropertyData(property);
		}		
		
		return properties;
	}
	
	@Override
	public List<IODataProperty> getPropertiesDataWithAttribute(String attributeName, String attributeValue) {
		return getPropertiesDataWithAttribute(attributeName, attributeValue, false);
	}
	
	@Override
	public List<IODataProperty> getPropertiesDataWithAttribute(String attributeName, String attributeValue, boolean addByDefault) {
		materialize();
		
		// Parameters sanity check
		
		if(attributeName == null) {
			throw new IllegalArgumentException("Argument 'attributeName' must not be null.");
		}
		if(attributeValue == null) {
			throw new IllegalArgumentException("Argument 'attributeValue' must not be null.");
		}
		
		// Get entity type for collection id
		// Return properties
		
		if(schema == null) {
			throw new IllegalArgumentException("SDMOData schema should be set by setSchema method to use this method");
		}
		
		if (collectionId == null) {
			parseCollectionId();
		}
		
		if(schema == null || collectionId == null) {
			return new ArrayList<IODataProperty>();
		}
		
		IODataEntityType entityType = schema.getEntityTypeForCollection(collectionId);
		if(entityType == null){
			// Unlike the other early exits, which return an empty list, an unknown entity type
			// returns null here.
			return null;
		}
		
		List<IODataProperty> properties = entityType.getProperties();
		List<IODataProperty> matchingProperties = new ArrayList<IODataProperty>();
		
		for (int i = 0; i < properties.size(); i++) {
			IODataProperty property = properties.get(i);
			String propertyAttributeValue = property.getAttribute(attributeName);
			// A property is kept if its attribute equals attributeValue, ignoring case. A property
			// without the attribute is kept only when addByDefault is set. A different non-null
			// value is dropped.
			if (attributeValue.equalsIgnoreCase(propertyAttributeValue) || (propertyAttributeValue == null)) {
				if (addByDefault || (propertyAttributeValue != null)) {
					// The nested fill always gets true for addByDefault, so inside kept complex
					// properties, simple children without the attribute are filled too.
					fillPropertyDataWithAttribute(property,  
							      attributeName, attributeValue, true);
					matchingProperties.add(property);
				}
			}
		}
		
		return matchingProperties;
	}
	
	protected void fillPropertyDataWithAttribute(IODataProperty property,
			  									 String attributeName,
			  									 String attributeValue,
			  									boolean addByDefault, String... path) {
		// The path is copied and extended by one segment, so the caller's array is never changed
		// and sibling calls reuse the same prefix.
		int pathLength = path.length;
		String[] newPath = new String[pathLength + 1];
		System.arraycopy(path, 0, newPath, 0, pathLength);
		
		if (!property.isComplex()) {
			newPath[pathLength] = property.getName();
			property.setValue(getPropertyValue(newPath));
		} else {
			IODataComplexType complexType = 
					schema.getComplexType(property.getType());		
				// Without a known complex type or type name, a complex property gets no children
				// and no value.
				if (complexType == null) {return;}
		
			String typeName = complexType.getName();
			if (typeName == null) {return;}
			
			newPath[pathLength] = property.getName();

			List<IODataProperty> complexTypeProperties = complexType.getProperties();
			int complexPropertiesLength = complexTypeProperties.size();
			for (int i = 0; i < complexPropertiesLength; i++) {
				IODataProperty complexProperty = complexTypeProperties.get(i);
				
				// Each child is attached before the attribute filter below. A skipped simple child
				// is still attached, but its value is not filled.
				property.putChildPropertyData(complexProperty);
				if (!complexProperty.isComplex()) {
					String propertyAttributeValue = complexProperty.getAttribute(attributeName);
					if (!attributeValue.equalsIgnoreCase(propertyAttributeValue)) {
						// With addByDefault set, a simple child that lacks the attribute is still
						// filled.
						if (!addByDefault || (propertyAttributeValue != null)) {
							continue;
						}
					}
				}
				fillPropertyDataWithAttribute(complexProperty, attributeName, attributeValue, addByDefault, newPath);
			}
		}
	}
	
	protected void fillPropertyData(IODataProperty property, 
										   String... path) {
		// Builds the lookup route from the enclosing complex names. A child "City" of "Address" is
		// read with getPropertyValue("Address", "City").
		int pathLength = path.length;
		String[] newPath = new String[pathLength + 1];
		System.arraycopy(path, 0, newPath, 0, pathLength);
		newPath[pathLength] = property.getName();
		
		if (!property.isComplex()) {
			property.setValue(getPropertyValue(newPath));
		} else {
			// Children come from the schema's complex type and are filled recursively. An unknown
			// type leaves the property with no children.
			IODataComplexType complexType = schema.getComplexType(property.getType());		
			if (complexType != null) {
				// get properties by schema
				List<IODataProperty> complexTypeProperties = complexType.getProperties();
				for(IODataProperty complexProperty : complexTypeProperties) {
					fillPropertyData(complexProperty,newPath);
					property.putChildPropertyData(complexProperty);
				}
			}
		}		
	}
	
	@Override
	public List<IODataLink> getLinks() {
		materialize();
		String prefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		List<IParserDocument> linkDocuments = getDocuments(prefix + ":" + "link");
		List<IODataLink> links = new ArrayList<IODataLink>();
		// Every wrapped link gets the base URL of the schema's service document, so a schema must
		// be set.
		String baseUrl = schema.getServiceDocument().getBaseUrl();
		
		for(IParserDocument linkDocument : linkDocuments) {
			ODataLink link = new ODataLink((ParserDocument)linkDocument);
			link.setBaseUrl(baseUrl);
			links.add(link);
		}
		return links;
	}	
	
	@Override
	public List<IODataIcon> getIcons() {
		materialize();
		String prefix = prefixMapping.get("http://www.sap.com/Protocols/SAPData");
		List<IParserDocument> iconDocuments = getDocuments(prefix + ":" + "icon");
		List<IODataIcon> icons = new ArrayList<IODataIcon>();
		String baseUrl = schema.getServiceDocument().getBaseUrl();
		
		for(IParserDocument iconDocument : iconDocuments) {
			ODataIcon icon = new ODataIcon((ParserDocument)iconDocument);
			icon.setBaseUrl(baseUrl);
			icons.add(icon);
		}
		return icons;
	}	
	
	@Override
	public List<IODataLink> getRelatedDataLinks() {
		materialize();
		String prefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		List<IParserDocument> linkDocuments = getDocuments(prefix + ":" + "link");
		List<IODataLink> links = new ArrayList<IODataLink>();
		String baseUrl = schema.getServiceDocument().getBaseUrl();
		
		for(IParserDocument linkDocument : linkDocuments) {
			ODataLink link = new ODataLink((ParserDocument)linkDocument);
			// Only rel values containing "/related/" are navigation links. Others, and links
			// without rel, are skipped.
			if(link.getRel() == null || !link.getRel().contains("/related/")) {
				continue;
			}
			// Stores the target collection on the link before the schema and base URL are
			// attached.
			resolveTargetCollection(link);
			link.setSchema(schema);
			link.setBaseUrl(baseUrl);
			links.add(link);
		}
		return links;
	}	
	
	@Override
	public List<IODataLink> getActionLinks() {
		materialize();
		String atomPrefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		String sapPrefix = prefixMapping.get("http://www.sap.com/Protocols/SAPData");
		// Selects only the link elements whose sap semantics attribute is "action".
		List<IParserDocument> linkDocuments= getDocumentsWithAttribute(sapPrefix + ":" + "semantics", "action", atomPrefix + ":" + "link");
		List<IODataLink> links = new ArrayList<IODataLink>();
		String baseUrl = schema.getServiceDocument().getBaseUrl();
		
		for(IParserDocument linkDocument : linkDocuments) {
			ODataLink link = new ODataLink((ParserDocument)linkDocument);
			link.setBaseUrl(baseUrl);
			links.add(link);
		}
		return links;
	}	
	
	protected String resolveTargetCollection(IODataLink link) {
		String targetCollectionId = null;
		String rel = link.getRel();
		if((rel != null) && rel.contains("/related/")) {
			// Given a rel that ends in "/related/Supplier", the navigation property is "Supplier".
			// The schema maps it from this entry's collection to a target collection id. A rel
			// ending in '/' yields null.
			int lastSlashIndex = rel.lastIndexOf('/');
			if(lastSlashIndex >= 0 && lastSlashIndex < rel.length() - 1) {
				String navigationPropertyName = rel.substring(lastSlashIndex + 1);
				targetCollectionId = schema.getTargetCollectionIdForNavigationProperty(getCollectionId(), navigationPropertyName);
				link.setTargetCollectionId(targetCollectionId);
			}
		}	
		return targetCollectionId;
	}

	@Override
	public IODataLink getSelfLink() {
		String prefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		List<IParserDocument> linkDocuments = getDocuments(prefix + ":" + "link");
		String baseUrl = schema.getServiceDocument().getBaseUrl();
		
		// Two passes, so a "self" link is preferred over an "edit" link anywhere in the list. If
		// neither rel is present, the result is null.
		for(IParserDocument linkDocument : linkDocuments) {
			ODataLink link = new ODataLink((ParserDocument)linkDocument);
			String rel = link.getRel();
			if(rel != null && rel.equalsIgnoreCase("self")) {
				link.setBaseUrl(baseUrl);
				return link;
			}
		}
		for(IParserDocument linkDocument : linkDocuments) {
			ODataLink link = new ODataLink((ParserDocument)linkDocument);
			String rel = link.getRel();
			if(rel != null && rel.equalsIgnoreCase("edit")) {
				link.setBaseUrl(baseUrl);
				return link;
			}
		}
		return null;
	}
	
	@Override
	public IODataLink getSubscriptionLink() {
		String prefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		List<IParserDocument> linkDocuments = getDocuments(prefix + ":" + "link");
		String baseUrl = schema.getServiceDocument().getBaseUrl();
		
		for(IParserDocument linkDocument : linkDocuments) {
			ODataLink link = new ODataLink((ParserDocument)linkDocument);
			String rel = link.getRel();
			// Matches the first link whose rel ends with "rel#subscribe". The base URL is set only
			// on the link that is returned.
			if(rel != null && rel.endsWith("rel#subscribe")) {
				link.setBaseUrl(baseUrl);
				return link;
			}
		}
		return null;
		
	}
	
	@Override
	public Date getLastUpdated() {
		Date result = null;

		materialize();
		String prefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		String updatedValue = getValue(prefix + ":" + "updated");
		if(updatedValue == null) {
			return result;
		}
		
		// The first pattern that parses wins. If none does, or the updated element is missing, the
		// result is null.
		for(String pattern : EDMDATETIME_PATTERNS) {
			try{
				// Try each pattern until one parses the value
				DateFormat df = new SimpleDateFormat(pattern);
				result = df.parse(updatedValue);
				return result;
			} catch(Exception e) {
				continue;
			}
		}
		return result;
	}
	
	@Override
	public String getAuthorName() {
		materialize();
		String prefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		return getValue(prefix + ":" + "author", prefix + ":" + "name");
	}	
	
	@Override
	public void setTitle(String title) {
		String prefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		putValue(title, prefix + ":" + "title");
	}
	
	@Override
	public void setSummary(String summary) {
		String prefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		putValue(summary, prefix + ":" + "summary");
	}
	
	@Override
	public void setAuthorName(String authorName) {
		String prefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		putValue(authorName, prefix + ":" + "author", prefix + ":" + "name");
	}	

	@Override
	public void putPropertyValue(String propertyName, String propertyValue) {
		putPropertyValue(propertyName, propertyValue, true);
	}
	
	@Override
	public void putPropertyValue(String propertyName, String propertyValue, boolean useDefaultPrefix) {
		if (propertyName == null) {
			throw new IllegalArgumentException("Argument 'propertyName' must not be null.");
		}
		if (propertyValue == null) {
			throw new IllegalArgumentException("Argument 'propertyValue' must not be null.");
		}
		
		// With useDefaultPrefix, a name without ':' gets the data services prefix. The value goes
		// under the top-level m:properties if that element exists. Otherwise it goes under
		// atom:content, which also gets the entry content type.
		if (useDefaultPrefix) {
			int prefixSeparatorPosition = propertyName.indexOf(":");
			if (prefixSeparatorPosition < 0) {
				String dataServiceNSPrefix = getPrefix("http://schemas.microsoft.com/ado/2007/08/dataservices");
				propertyName = dataServiceNSPrefix + ":" + propertyName;
			}
		}
		
		String atomPrefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		String mPrefix = prefixMapping.get("http://schemas.microsoft.com/ado/2007/08/dataservices/metadata");
		ParserDocument testPropertiesDocument = getDocument(mPrefix + ":" + "properties");
		if (testPropertiesDocument != null) {
			putValue(propertyValue, mPrefix + ":" + "properties", propertyName);
		} else {
			putValue(propertyValue, atomPrefix + ":" + "content", mPrefix + ":" + "properties", propertyName);
			putAttribute(content_type,atomPrefix + ":" + "content", "type");
		}
					
		
				}
	
	@Override
	public void putComplexPropertyValue(String propertyValue, String... propertyName) {
		if (propertyName == null) {
			throw new IllegalArgumentException("Argument 'propertyName' must not be null.");
		}
		if (propertyValue == null) {
			throw new IllegalArgumentException("Argument 'propertyValue' must not be null.");
		}
		
		
			// The same prefixing and placement rule as putPropertyValue, applied to a path that
			// can reach into a complex property.
			String dataServiceNSPrefix = getPrefix("http://schemas.microsoft.com/ado/2007/08/dataservices");
			String atomPrefix = prefixMapping.get("http://www.w3.org/2005/Atom");
			String mPrefix = prefixMapping.get("http://schemas.microsoft.com/ado/2007/08/dataservices/metadata");
			ParserDocument testPropertiesDocument = getDocument(mPrefix + ":" + "properties");
			int length = propertyName.length;
			ArrayList<String> properties = new ArrayList<String>();
			if (testPropertiesDocument != null) {
				properties.add(mPrefix + ":" + "properties");
			} else {
				properties.add(atomPrefix + ":" + "content");
				properties.add(mPrefix + ":" + "properties");
				putAttribute(content_type,atomPrefix + ":" + "content", "type");			
			}
			// Segments containing the text "content" or "properties" are left out of the route.
			// The others get the data services prefix unless they already contain ':'.
			for( String property : propertyName ) {
				if(property.indexOf("content")<0
						&& property.indexOf("properties")<0
						){
				int prefixSeparatorPosition = property.indexOf(":");
				if (prefixSeparatorPosition < 0) {
					property = dataServiceNSPrefix + ":" + property;
				}
				properties.add(property);
				}else{
					property.indexOf("content");
				}
			}
				// For ("5", "Address", "City") with a top-level m:properties, the route is
				// m:properties, then Address and City, each with the data services prefix.
				String [] route = new String[properties.size()];
				putValue(propertyValue, properties.toArray(route));
		
	}	
	
	/*==================== Auxiliary methods =======================*/
	
	protected void parseCollectionId() {
		// For an id ending in "/Products(5)", the last '/' segment is "Products(5)" and the
		// collection id is "Products". A segment without '(' is used whole.
		String id = getId();
		if (id != null) {
			String[] splittedId = id.split("/");
			int splittedLength = splittedId.length;
			if (splittedLength != 0) {
				String lastSplitedPart = splittedId[splittedLength - 1];
				int collectionPostPos = lastSplitedPart.indexOf('(');
				if(collectionPostPos < 0) {
					collectionId = lastSplitedPart;
				} else {
					collectionId = lastSplitedPart.substring(0, collectionPostPos);
				}
			}
		}
	}

	@Override
	public IODataSchema getSchema() {
		return schema;
	}

	@Override
	public void setSchema(IODataSchema schema) {
		this.schema = schema;
	}
	
	/**
	 * The collection id is written as one extra line after the base document. A null id writes an
	 * empty line, so read always finds a line to consume, and read turns it back into null.
	 */
	@Override
    public void write(BufferedWriter writer) throws PersistenceException {
		// Materializes first so that a JSON-backed entry persists its converted element tree.
		materialize();
		try {
			super.write(writer);
			
			if(collectionId != null) {
				writer.write(collectionId);
			}
			writer.newLine();
			
		} catch ( IOException e ) {
			throw new SDMPersistenceException(254004, "Writing document has failed.", e);
		}
	}
    
    @Override
    public void read(BufferedReader reader) throws PersistenceException {
		try {	
			// Must mirror write: the base document is read first, then the one collection-id line.
			super.read(reader);
			
			collectionId = reader.readLine();
			if ("".equals(collectionId)) {
				collectionId = null;
			}

		} catch ( IOException e ) {
			throw new SDMPersistenceException(254005, "Reading document has failed.", e);
		}		
	}
	
	@Override
	public List<IODataProperty> getGPVisibleInListPropertiesData() {
		String gpPrefix = getPrefix("http://www.sap.com/Protocols/SAPData/GenericPlayer");
		// Each of these wrappers filters by one metadata attribute set to "true". They pass
		// addByDefault, so properties that lack the attribute are included too.
		return getPropertiesDataWithAttribute(gpPrefix + ":" + "visible-in-list", Boolean.TRUE.toString(), true);
	}
	
	@Override
	public List<IODataProperty> getGPVisibleInDetailPropertiesData() {
		String gpPrefix = getPrefix("http://www.sap.com/Protocols/SAPData/GenericPlayer");
		return getPropertiesDataWithAttribute(gpPrefix + ":" + "visible-in-detail", Boolean.TRUE.toString(), true);
	}	
	
	@Override
	public List<IODataProperty> getSAPSearchablePropertiesData() {
		String sapPrefix = getPrefix("http://www.sap.com/Protocols/SAPData");
		return getPropertiesDataWithAttribute(sapPrefix + ":" + "searchable", Boolean.TRUE.toString(), true);
	}
		
	@Override
	public List<IODataProperty> getGPUseInSearchPropertiesData() {
		String gpPrefix = getPrefix("http://www.sap.com/Protocols/SAPData/GenericPlayer");
		return getPropertiesDataWithAttribute(gpPrefix + ":" + "use-in-search", Boolean.TRUE.toString(), true);
	}	
	
	@Override
	public void putDocument(IParserDocument document, String... route) throws IllegalArgumentException {
		// Reset before inserting, since the new document may add or move m:properties. The next
		// reader probes again.
		arePropertiesUnderContent = NOT_TESTED;
		super.putDocument(document, route);
	}
		/**
		 * Turns the JSON held by the JsonObject constructor into the XML-style document on first
		 * use, then sets the flag so later calls return at once. If an exception escapes the loop,
		 * the flag stays false and the next call starts again from the first key. A nested object
		 * with neither "__metadata" nor "__deferred" is ignored, and so are JSON nulls and arrays.
		 */
		protected void materialize() {
		if (!isMaterialized) {
			Set<Map.Entry<String, JsonElement>> propertiesSet = jsonObject.entrySet();
			Iterator<Map.Entry<String, JsonElement>> iterator = propertiesSet.iterator();
			while ( iterator.hasNext() ) {
				Map.Entry<String, JsonElement> property = iterator.next();
				if (property.getKey().equalsIgnoreCase("__metadata")) {
					// The entry's "__metadata" uri becomes its id, which parseCollectionId later
					// uses for the collection id.
					putId(property.getValue().getAsJsonObject().get("uri").getAsString());
					continue;
				} else if (property.getValue().isJsonObject()) {
					String propertyName = property.getKey();
					JsonObject nestedObject = property.getValue().getAsJsonObject();
					// A nested object with "__metadata" is treated as a complex property. Each
					// primitive member other than "__metadata" is written under propertyName, and
					// non-primitive members are skipped.
					if (nestedObject.has("__metadata")) {
						Set<Map.Entry<String, JsonElement>> complexPropertiesSet = nestedObject.entrySet();
						Iterator<Map.Entry<String, JsonElement>> complexIterator = complexPropertiesSet.iterator();
						while ( complexIterator.hasNext() ) {
							Map.Entry<String, JsonElement> entry = complexIterator.next();
							if (!entry.getKey().equalsIgnoreCase("__metadata") && entry.getValue().isJsonPrimitive()) {
								String propertyValue = entry.getValue().getAsString();
								Matcher date = JSON_DATE.matcher(propertyValue);
								if(date.matches()){
									// "/Date(1334188800000)/" is read as 1334188800000 ms since
									// the epoch and written with the pattern
									// yyyy-MM-dd'T'HH:mm:ss in UTC. With an offset, as in
									// "/Date(1334188800000+0060)/", the zone follows (+0000).
									propertyValue = getDate(Long.parseLong(date.group(1)), date.group(2) == null ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd'T'HH:mm:ssZ");//\/Date(1334188800000)\/
								}
								// Writes through the route (propertyName, member name), so the
								// member becomes a child element of the complex property.
								putComplexPropertyValue(propertyValue, propertyName, entry.getKey());
							}
						}
					}  else if (nestedObject.has("__deferred")){//Create a navigation link document
						// A "__deferred" object becomes a link element whose href is the deferred
						// uri and whose title is the navigation property name.
						String href = nestedObject.get("__deferred").getAsJsonObject().get("uri").getAsString();
						IODataLink link = new ODataLink();
						link.putAttribute(href, "href");
						link.putAttribute(propertyName, "title");
						// Goes through this class's putDocument, which also resets the cached
						// properties layout.
						putDocument(link.getDocument());
					}
				} else if (property.getValue().isJsonPrimitive()) {
					String propertyValue = property.getValue().getAsString();
					Matcher date = JSON_DATE.matcher(propertyValue);
					if(date.matches()){
						propertyValue = getDate(Long.parseLong(date.group(1)), date.group(2) == null ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd'T'HH:mm:ssZ");//\/Date(1334188800000)\/
					}
					// Top-level primitives are written with the default data services prefix. None
					// of the put methods used in this loop call materialize, so the conversion
					// does not re-enter itself.
					putPropertyValue(property.getKey(), propertyValue);
				}
			}
		}
		isMaterialized = true;
	}
	@Override
	public Long getCacheTimestamp() {
		return cache_timestamp;
	}
	@Override
	public void setCacheTimestamp(Long timestamp) {
		cache_timestamp = timestamp;
		
	}
	@Override
	public IODataEntry.cacheState getCachestate() {
		return Cachestate;
	}
	@Override
	public void setCachestate(IODataEntry.cacheState cachestate) {
		Cachestate = cachestate;
	}
	@Override
	public boolean getIsLocal() {
		return isLocalEntry;
	}
	@Override
	public void setIsLocal(boolean isLocal) {
		isLocalEntry=isLocal;
		
	}
	/**
	 * Formats in UTC, the zone of the JSON date's milliseconds, so every device gives the text an
	 * Atom entry carries.
	 */
	private static String getDate(long milliSeconds, String dateFormat){
		// Create a DateFormatter object for displaying date in specified format.
	    DateFormat formatter = new SimpleDateFormat(dateFormat);
	    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
	    // Create a calendar object that will convert the date and time value in milliseconds to date. 
	     Calendar calendar = Calendar.getInstance();
	     // The Calendar only carries the millisecond value to a Date. Its own default zone has no
	     // effect because the formatter is set to UTC.
	     calendar.setTimeInMillis(milliSeconds);
	     return formatter.format(calendar.getTime());
	} 
}
