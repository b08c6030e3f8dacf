package com.sap.mobile.lib.parser;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sap.mobile.lib.persistence.PersistenceException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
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
 * Represents a wrapper over the OData entry XML element. It wraps the
 * property access operations that are xml-schema specific, so that callers
 * don't have to deal with the concrete XML dialect of the entry.
 * 
 */
public class ODataEntry extends ParserDocument implements IODataEntry,
		Externalizable, Cloneable {

	/**
	 * These match the three states of arePropertiesUnderContent.
	 */
	protected static final transient int FALSE = -1;
	protected static final transient String FILTER = "$filter";
	protected static final transient String FILTER_AND = " and ";
	protected static final transient String FILTER_EQ = " eq ";
	protected static final transient int NOT_TESTED = 0;
	protected static final transient int TRUE = 1;
	protected static final transient Pattern JSON_DATE = Pattern.compile("/Date\\((-?\\d+)\\)/");
	protected static final transient String RELATED_LINK_PREFIX = "http://schemas.microsoft.com/ado/2007/08/dataservices/related/";

	private static final long serialVersionUID = 1L;

	private boolean isMaterialized = true;

	/**
	 * If any of getPropertyValue or getPropertiesDocument was invoked this
	 * variable indicates whether the entry document has embedded
	 * schema-dependent properties document directly under the m:properties
	 * element or both are under content/m:properties. -1 indicates false, 1 -
	 * true, 0 - the check not executed yet
	 */
	private int arePropertiesUnderContent = NOT_TESTED;

	/**
	 * This field is for internal purposes and is not expected to be initialized
	 * from outside of the class.
	 */
	protected transient IODataSchema schema;

	/**
	 * Collection identifier the Entry belongs to
	 */
	protected String collectionId;
	/**
	 * Entry cache state, used by cache manager.
	 */
	protected cacheState Cachestate = null;
	/**
	 * Entry cache timestamp, used by cache manager.
	 */
	protected Long cache_timestamp;

	/**
	 * Indicates Entry was created locally.
	 */
	protected boolean isLocalEntry = false;
	/**
	 * Type attribute value set on the atom:content element
	 */
	private String content_type = "application/xml";

	/**
	 * Stores OData response object while not materialized. Physically it never
	 * materialized on disk
	 */
	protected transient JsonObject jsonObject;

	public ODataEntry() {
		super("entry");
		String atomNsPrefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		setElementName(atomNsPrefix + ":entry");
	}

	/**
	 * Creates not materialized ODataEntry
	 * 
	 * @param entry
	 *            OData entry object
	 */
	public ODataEntry(JsonObject entry) {
		// Nothing is converted here; the first accessor that calls materialize copies the JSON
		// into the document. getEtag, getSelfLink, getSubscriptionLink and the setters do not
		// materialize.
		super("entry", true);
		String atomNsPrefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		setElementName(atomNsPrefix + ":entry");
		jsonObject = entry;
		isMaterialized = false;
	}

	public ODataEntry(ParserDocument document) {
		super(document);
	}

	public ODataEntry(boolean isComplex) {
		super(isComplex);
	}

	/**
	 * Constructs parser document from arrays of routes and values
	 *
	 * @param routes
	 *            array of element routes
	 * @param elements
	 *            array of element values
	 */
	protected ODataEntry(int[] routes, String[] elements) {
		super(routes, elements);
	}

	/**
	 * Constructs a new entry document with the specified schema
	 * 
	 * @param schema
	 *            the schema assigned to the entry
	 */
	public ODataEntry(IODataSchema schema) {
		this();
		this.schema = schema;
	}

	/**
	 * Used for creating the OData entry out of a nested XML document (e.g. when
	 * it's retrieved as part of other OData entity's expand) assigns the given
	 * schema to the created entry
	 * 
	 * @param parserDocument
	 *            The parser document that is used as base for the OData entry
	 *            document (the entry's nodes)
	 * @param schema
	 *            The schema that is to be assigned to the new entry.
	 */
	public ODataEntry(ParserDocument parserDocument, IODataSchema schema) {
		this(parserDocument);
		this.schema = schema;
	}

	@Override
	public String getEtag() {
		return getAttribute("m:etag");
	}

	@Override
	public String getCollectionId() {
		// Derived from the id on first request unless set through setCollectionId.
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
		materialize();
		String atomNsPrefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		return getValue(atomNsPrefix + ":id");
	}

	@Override
	public void putId(String id) {
		if (id == null) {
			throw new IllegalArgumentException(
					"Argument 'id' must not be null.");
		}
		String atomNsPrefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		putValue(id, atomNsPrefix + ":id");
	}

	/**
	 * Sets content type to empty media
	 * 
	 * @param contentType
	 *            the contentType to set
	 */
	@Override
	public void putContentType(String contentType) {
		if (contentType == null) {
			throw new IllegalArgumentException(
					"Argument 'contentType' must not be null.");
		}
		String atomNsPrefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		putAttribute(contentType, atomNsPrefix + ":content", "type");

	}

	@Override
	public void putMediaSrc(String mediaSrc) {
		if (mediaSrc == null) {
			throw new IllegalArgumentException(
					"Argument 'mediaSrc' must not be null.");
		}
		String atomNsPrefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		putAttribute(mediaSrc, atomNsPrefix + ":content", "src");

	}

	@Override
	public String getTitle() {
		materialize();
		String atomNsPrefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		return getValue(atomNsPrefix + ":title");
	}

	@Override
	public String getSummary() {
		materialize();
		String atomNsPrefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		return getValue(atomNsPrefix + ":summary");
	}

	@Override
	public String getContentType() {
		materialize();
		String atomNsPrefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		return getAttribute(atomNsPrefix + ":content", "type");
	}

	@Override
	public String getMediaSrc() {
		materialize();
		String atomNsPrefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		return getAttribute(atomNsPrefix + ":content", "src");
	}

	@Override
	public IParserDocument getPropertiesDocument() {
		materialize();
		String atomNsPrefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		String meNsPrefix = prefixMapping
				.get("http://schemas.microsoft.com/ado/2007/08/dataservices/metadata");
		// Properties sit either under content/m:properties or directly under the entry as
		// m:properties. The first lookup records the layout in arePropertiesUnderContent as 1 or
		// -1; putDocument resets it to 0 so the next call detects again.
		IParserDocument result = null;
		if (arePropertiesUnderContent == NOT_TESTED) {
			// dynamic detection
			result = getDocument(atomNsPrefix + ":content", meNsPrefix
					+ ":properties");
			if (result != null) {
				arePropertiesUnderContent = TRUE;
				return result;
			} else {
				arePropertiesUnderContent = FALSE;
			}
		}
		if (arePropertiesUnderContent == TRUE) {
			result = getDocument(atomNsPrefix + ":content", meNsPrefix
					+ ":properties");
		} else {
			result = getDocument(meNsPrefix + ":properties");
		}
		return result;
	}

	@Override
	public List<String> getPropertyValues(List<String[]> propertyPathes) {
		materialize();
		List<String> resultList = new ArrayList<String>();
		IParserDocument propertiesDocument = getPropertiesDocument();
		for (String[] propertyPath : propertyPathes) {
			// Null or empty paths are skipped without a placeholder, so the result can be shorter
			// than the input and positions need not line up.
			if (propertyPath == null || propertyPath.length == 0) {
				continue;
			}
			resultList.add(propertiesDocument.getValue(propertyPath));
		}
		return resultList;
	}

	@Override
	public String getPropertyValue(String... propertyPath) {
		materialize();
		String result;
		if (propertyPath == null) {
			throw new IllegalArgumentException(
					"Argument 'propertyPath' must not be null.");
		} else if (isComplexEntity) { // case of func import
			result = getFunctionImportComplexPropertyValue(propertyPath);
		} else {
			if (propertyPath.length == 0) {
				throw new IllegalArgumentException(
						"Argument 'propertyPath' must contain at least one property name.");
			}
			String atomNsPrefix = prefixMapping
					.get("http://www.w3.org/2005/Atom");
			String meNsPrefix = prefixMapping
					.get("http://schemas.microsoft.com/ado/2007/08/dataservices/metadata");
			int propertyPathLength = propertyPath.length;
			// the properties may be placed either under content or directly
			// under the entry
			if (arePropertiesUnderContent == NOT_TESTED) {
				// dynamic detection
				ParserDocument test = getDocument(atomNsPrefix + ":content",
						meNsPrefix + ":properties");
				arePropertiesUnderContent = test != null ? TRUE : FALSE;
			}
			// ("Address", "City") becomes [content, properties, Address, City] with the entry's
			// namespace prefixes when properties sit under content, or [properties, Address, City]
			// otherwise.
			String[] absolutePropertyPath;
			if (arePropertiesUnderContent == TRUE) {
				absolutePropertyPath = new String[propertyPathLength + 2];
				absolutePropertyPath[0] = atomNsPrefix + ":content";
				absolutePropertyPath[1] = meNsPrefix + ":properties";
				System.arraycopy(propertyPath, 0, absolutePropertyPath, 2,
						propertyPathLength);
			} else {
				absolutePropertyPath = new String[propertyPathLength + 1];
				absolutePropertyPath[0] = meNsPrefix + ":properties";
				System.arraycopy(propertyPath, 0, absolutePropertyPath, 1,
						propertyPathLength);
			}
			result = getValue(absolutePropertyPath);
		}
		return result;
	}

	@Override
	public <T> T getPropertyValueParsed(String... propertyPath)
			throws ClassCastException {
		materialize();
		if (propertyPath == null) {
			throw new IllegalArgumentException(
					"Argument 'propertyPath' must not be null!");
		}
		int pathLength = propertyPath.length;
		if (pathLength == 0) {
			throw new IllegalArgumentException(
					"Argument 'propertyPath' must not be empty!");
		}
		String resultStr = getPropertyValue(propertyPath);
		@SuppressWarnings("unchecked")
		T result = (T) resultStr;
		// A null value is returned as null without consulting the schema.
		if (result != null) {
			String propertyName = propertyPath[0];
			if (propertyName == null) {
				throw new IllegalArgumentException(
						"Argument 'propertyPath' must contain null!");
			}
			if (schema == null) {
				throw new IllegalAccessError(
						"Invalid state, schema is not set for the entry.");
			}
			// collectionId is used as it stands here, so it must already be set or parsed for type
			// resolution to work.
			IODataEntityType entityType = schema
					.getEntityTypeForCollection(collectionId);
			if (entityType == null) {
				throw new IllegalAccessError(
						"Invalid state, invalid schema or collectionId is set for the entry.");
			}
			// Only the first path segment is looked up on the entity type; later segments walk the
			// child property data that fillPropertyData attaches. A missing top-level or child
			// property yields null.
			IODataProperty property = entityType.getProperty(propertyName);
			if (property != null) {
				fillPropertyData(property);
				for (int pathCounter = 1; pathCounter < pathLength; pathCounter++) {
					propertyName = propertyPath[pathCounter];
					if (propertyName == null) {
						throw new IllegalArgumentException(
								"Argument 'propertyPath' must contain null!");
					}
					IODataProperty tempProperty = property
							.getChildPropertyData(propertyName);
					if (tempProperty == null) {
						return null;
					}
					property = tempProperty;
				}
				// A complex property is returned as the IODataProperty itself, with its children
				// filled, not as a string.
				if (property.isComplex()) {
					return (T) property;
				}
				String type = property.getType();
				if (type == null) {
					return (T) result;
				}
				// "Edm.Int32" becomes "INT32" so it matches an EDMSIMPLETYPES constant. A type
				// name without a matching constant makes valueOf throw, which ends up as the
				// ClassCastException below.
				type = type.toUpperCase();
				if (type.startsWith(ATTRIBUTE_VALUEPREFIX_EDMTYPE)) {
					type = type.substring(ATTRIBUTE_VALUEPREFIX_EDMTYPE.length());
				}
				try {
					switch (EDMSIMPLETYPES.valueOf(type)) {
					case DOUBLE:
						result = (T) (Double) Double.parseDouble(resultStr);
						break;
					case DECIMAL:
						result = (T) new BigDecimal(resultStr);
						break;
					case SINGLE:
					case FLOAT:
						result = (T) (Float) Float.parseFloat(resultStr);
						break;
					case INT16:
						result = (T) (Short) Short.parseShort(resultStr);
						break;
					case INT32:
						result = (T) (Integer) Integer.parseInt(resultStr);
						break;
					case INT64:
						result = (T) (Long) Long.parseLong(resultStr);
						break;
					case BOOLEAN:
						result = (T) (Boolean) Boolean.parseBoolean(resultStr);
						break;
					case SBYTE:
					case BYTE:
						result = (T) (Byte) Byte.parseByte(resultStr);
						break;
					case BINARY:
						result = (T) resultStr.getBytes();
						break;
					case DATETIMEOFFSET: {
						// SimpleDateFormat.parse accepts a value whose beginning fits the pattern
						// and ignores the rest, so the first pattern that fits wins and the order
						// of the pattern list matters.
						for (String pattern : EDMDATETIMEOFFSET_PATTERNS) {
							try {
								DateFormat dateFormat = new SimpleDateFormat(
										pattern);
								Date date = dateFormat.parse(resultStr);
								return (T) date;
							} catch (Exception exc) {
								// try the next pattern
							}
						}
						throw new ParseException(
								"DateTimeOffset value could not be parsed.");
					}
					case DATETIME: {
						for (String pattern : EDMDATETIME_PATTERNS) {
							try {
								DateFormat dateFormat = new SimpleDateFormat(
										pattern);
								Date date = dateFormat.parse(resultStr);
								return (T) date;
							} catch (Exception exc) {
								// try the next pattern
							}
						}
						throw new ParseException(
								"DateTime value could not be parsed.");
					}
					// TIME is returned as a Long count of milliseconds, not as a Date.
					case TIME: {
						return (T) (Long) parseEdmTime(resultStr);
					}
					default:
						return (T) result;
					}
				} catch (Exception exc) {
					// Every failure here, including a number out of range for its type or a date
					// no pattern fits, reaches the caller as ClassCastException.
					exc.printStackTrace();
					throw new ClassCastException(
							"Property value could not cast to the expected type");
				}
			} else {
				result = null;
			}
		}
		return result;
	}

	/**
	 * Parses an Edm.Time duration value (e.g. PT13H20M) into milliseconds.
	 * 
	 * @param value
	 *            the duration value
	 * @return the duration added to the epoch, in milliseconds
	 */
	protected long parseEdmTime(String value) {
		// The group constants below count opening parentheses in this pattern: year digits are
		// group 2, hour digits group 9, whole seconds group 13 and the digits after the dot group
		// 15. Adding or removing any parenthesis shifts every later index.
		String PATTERN = "P((\\d+)Y)?((\\d+)M)?((\\d+)D)?(T((\\d+)H)?((\\d+)M)?((\\d+)(\\.(\\d+))?S)?)?";
		final int YEAR_GROUP = 2;
		final int MONTH_GROUP = 4;
		final int DAY_GROUP = 6;
		final int HOUR_GROUP = 9;
		final int MINUTE_GROUP = 11;
		final int SECONDS_GROUP = 13;
		final int MILLISECONDS_GROUP = 15;
		// Components are added to the epoch one by one through a Calendar in the default time
		// zone; PT13H20M gives 13 * 3,600,000 + 20 * 60,000 = 48,000,000. Year, month and day
		// amounts take their length from the calendar, so P1M adds the length of the month the
		// epoch falls in.
		Date result = new Date(0);
		Pattern pat = Pattern.compile(PATTERN);
		Matcher match = pat.matcher(value);
		// find() searches anywhere in the value and every component is optional, so any text
		// containing a P matches; "PT" alone gives 0. Text without a P throws ParseException.
		if (match.find()) {
			String year = match.group(YEAR_GROUP);
			String month = match.group(MONTH_GROUP);
			String day = match.group(DAY_GROUP);
			String hour = match.group(HOUR_GROUP);
			String minute = match.group(MINUTE_GROUP);
			String second = match.group(SECONDS_GROUP);
			String millisecond = match.group(MILLISECONDS_GROUP);
			result = addToDateField(result, Calendar.YEAR, year);
			result = addToDateField(result, Calendar.MONTH, month);
			result = addToDateField(result, Calendar.DAY_OF_MONTH, day);
			result = addToDateField(result, Calendar.HOUR_OF_DAY, hour);
			result = addToDateField(result, Calendar.MINUTE, minute);
			result = addToDateField(result, Calendar.SECOND, second);
			// The fraction digits are read as thousandths: ".5" is 500 ms, digits past the third are cut.
			result = addToDateField(result, Calendar.MILLISECOND,
					millisecond == null ? null : (millisecond + "00").substring(0, 3));
			return result.getTime();
		} else {
			throw new ParseException();
		}
	}

	/**
	 * A null or empty value leaves the date unchanged. The regex passes only digits, but a number
	 * too large for an int makes parseInt fail, which is reported as ParseException.
	 */
	private static Date addToDateField(Date date, int fieldId, String value) {
		if (value != null && value.length() > 0) {
			try {
				int val = Integer.parseInt(value);
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				cal.add(fieldId, val);
				date = cal.getTime();
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new ParseException();
			}
		}
		return date;
	}

	@Override
	public Map<String, String> getPropertyValues() {
		materialize();
		Map<String, String> resultMap = new HashMap<String, String>();
		List<IODataProperty> properties = getPropertiesData();
		for (IODataProperty property : properties) {
			// Keys join the property names of the path with spaces, so City inside complex Address
			// is stored under "Address City".
			addPropertyValues(property, resultMap, "");
		}
		return resultMap;
	}

	/**
	 * For a complex property only its simple descendants get entries; the complex property itself
	 * gets none.
	 */
	protected void addPropertyValues(IODataProperty property,
			Map<String, String> values, String pathString) {
		if (pathString.length() > 0) {
			pathString += " ";
		}
		pathString += property.getName();
		if (property.isComplex()) {
			List<IODataProperty> childProperties = property
					.getChildPropertiesData();
			for (IODataProperty childProperty : childProperties) {
				addPropertyValues(childProperty, values, pathString);
			}
		} else {
			values.put(pathString, property.getValue());
		}
	}

	@Override
	public Map<String, String> getKeyPropertyValues() {
		materialize();
		Map<String, String> resultMap;
		// Without a schema, or when the schema has no entity type for the collection, the map is
		// empty rather than null.
		if (schema == null) {
			resultMap = new HashMap<String, String>();
		} else {
			if (collectionId == null) {
				parseCollectionId();
			}
			IODataEntityType entityType = schema
					.getEntityTypeForCollection(collectionId);
			if (entityType == null) {
				resultMap = new HashMap<String, String>();
			} else {
				List<String> keyPropertyNames = entityType
						.getKeyPropertyNames();
				resultMap = new HashMap<String, String>();
				for (String keypropertyName : keyPropertyNames) {
					resultMap.put(keypropertyName,
							getPropertyValue(keypropertyName));
				}
			}
		}
		return resultMap;
	}

	/**
	 * Returns filter url string constructed using entry data
	 * 
	 * @return the filter url built from the key property values
	 */
	@Override
	public String getFilterUrl() {
		materialize();
		// Requires the schema to be set; collectionId is appended as it stands.
		String baseUrl = getBaseUrl();
		StringBuffer stringBuffer = new StringBuffer(baseUrl);
		if (!baseUrl.endsWith("/")) {
			stringBuffer.append('/');
		}
		stringBuffer.append(collectionId);
		stringBuffer.append('?');
		stringBuffer.append(FILTER);
		stringBuffer.append('=');

		// Keys Id=7 and Name=it's give "<base>/Products?$filter=Id eq '7' and Name eq 'it''s'".
		// Keys follow HashMap order, not the schema's key order.
		boolean first = true;
		Map<String, String> keyProperties = getKeyPropertyValues();
		for (Map.Entry<String, String> propertyEntry : keyProperties.entrySet()) {
			String key = propertyEntry.getKey();
			String value = propertyEntry.getValue();
			// A missing key value is written as the quoted text 'null'.
			if (value == null) {
				value = "null";
			}
			// apostrophes inside OData string literals are escaped by doubling
			value = value.replace("'", "''");
			if (first) {
				first = false;
			} else {
				stringBuffer.append(FILTER_AND);
			}
			// will be something like: KeyName eq 'value'
			stringBuffer.append(key).append(FILTER_EQ).append("'").append(value)
					.append("'");
		}
		return stringBuffer.toString();
	}

	@Override
	public List<IODataProperty> getPropertiesData() {
		materialize();
		// Unlike getKeyPropertyValues, a missing schema is an error here, while an unknown
		// collection gives an empty list.
		if (schema == null) {
			throw new IllegalArgumentException(
					"OData schema should be set by setSchema method to use this method");
		}
		if (collectionId == null) {
			parseCollectionId();
		}
		List<IODataProperty> properties;
		if ((schema != null) && (collectionId != null)) {
			IODataEntityType entityType = schema
					.getEntityTypeForCollection(collectionId);
			if (entityType == null) {
				properties = new ArrayList<IODataProperty>();
			} else {
				// Each property is filled with this entry's values, complex ones together with
				// their children.
				properties = entityType.getProperties();
				for (IODataProperty property : properties) {
					fillPropertyData(property);
				}
			}
		} else {
			properties = new ArrayList<IODataProperty>();
		}
		return properties;
	}

	@Override
	public List<IODataProperty> getPropertiesDataWithAttribute(String attributeName,
			String attributeValue) {
		return getPropertiesDataWithAttribute(attributeName, attributeValue,
				false);
	}

	@Override
	public List<IODataProperty> getPropertiesDataWithAttribute(String attributeName,
			String attributeValue, boolean addByDefault) {
		materialize();
		if (attributeName == null) {
			throw new IllegalArgumentException(
					"Argument 'attributeName' must not be null.");
		}
		if (attributeValue == null) {
			throw new IllegalArgumentException(
					"Argument 'attributeValue' must not be null.");
		}
		if (schema == null) {
			throw new IllegalArgumentException(
					"OData schema should be set by setSchema method to use this method");
		}
		if (collectionId == null) {
			parseCollectionId();
		}
		List<IODataProperty> complexTypeProperties;
		if ((schema != null) && (collectionId != null)) {
			IODataEntityType entityType = schema
					.getEntityTypeForCollection(collectionId);
			// Returns null, not an empty list, when the schema has no entity type for the
			// collection; an empty list only when collectionId cannot be determined.
			if (entityType == null) {
				complexTypeProperties = null;
			} else {
				List<IODataProperty> properties = entityType.getProperties();
				complexTypeProperties = new ArrayList<IODataProperty>();
				for (int i = 0; i < properties.size(); i++) {
					IODataProperty property = properties.get(i);
					String propertyAttributeValue = property.getAttribute(attributeName);
					// Attribute values compare case-insensitively; with addByDefault a property
					// lacking the attribute also counts. Complex matches get their children
					// filled; simple matches are added without a value being set here.
					if (attributeValue.equalsIgnoreCase(propertyAttributeValue)
							|| (addByDefault && (propertyAttributeValue == null))) {
						if (property.isComplex()) {
							fillPropertyDataWithAttribute(property, attributeName,
									attributeValue, true);
						}
						complexTypeProperties.add(property);
					}
				}
			}
		} else {
			complexTypeProperties = new ArrayList<IODataProperty>();
		}
		return complexTypeProperties;
	}

	protected void fillPropertyDataWithAttribute(IODataProperty property,
			String attributeName, String attributeValue, boolean addByDefault,
			String... path) {
		int pathLength = path.length;
		String[] newPath = new String[pathLength + 1];
		System.arraycopy(path, 0, newPath, 0, pathLength);

		if (!property.isComplex()) {
			newPath[pathLength] = property.getName();
			property.setValue(getPropertyValue(newPath));
		} else {
			IODataComplexType complexType = schema.getComplexType(property
					.getType());
			if (complexType != null) {
				String typeName = complexType.getName();
				if (typeName != null) {
					newPath[pathLength] = property.getName();
					List<IODataProperty> complexTypeProperties =
							complexType.getProperties();
					int complexPropertiesLength = complexTypeProperties.size();
					for (int i = 0; i < complexPropertiesLength; i++) {
						IODataProperty complexProperty = complexTypeProperties.get(i);
						// Every child is attached to the parent, but a simple child that does not
						// match is skipped before its value is read; complex children are always
						// descended into.
						property.putChildPropertyData(complexProperty);
						if ((!complexProperty.isComplex())
								&& (!attributeValue
										.equalsIgnoreCase(complexProperty.getAttribute(attributeName)))
								&& (!(addByDefault && (complexProperty.getAttribute(attributeName) == null)))) {
							continue;
						}
						fillPropertyDataWithAttribute(complexProperty,
								attributeName, attributeValue, addByDefault, newPath);
					}
				}
			}
		}

	}

	/**
	 * Path segments are property names, so City inside Address is read from [Address, City] under
	 * the properties element. Each child is filled before it is attached to its parent.
	 */
	protected void fillPropertyData(IODataProperty property, String... path) {
		int pathLength = path.length;
		String[] newPath = new String[pathLength + 1];
		System.arraycopy(path, 0, newPath, 0, pathLength);
		newPath[pathLength] = property.getName();
		if (!property.isComplex()) {
			property.setValue(getPropertyValue(newPath));
		} else {
			IODataComplexType complexType = schema.getComplexType(property
					.getType());
			if (complexType != null) {
				List<IODataProperty> complexTypeProperties = complexType
						.getProperties();
				for (IODataProperty complexProperty : complexTypeProperties) {
					fillPropertyData(complexProperty, newPath);
					property.putChildPropertyData(complexProperty);
				}
			}
		}
	}

	@Override
	public List<IODataLink> getLinks() {
		materialize();
		String atomNsPrefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		List<IParserDocument> linkDocuments = getDocuments(atomNsPrefix
				+ ":link");
		List<IODataLink> links = new ArrayList<IODataLink>();
		String baseUrl = getBaseUrl();
		for (IParserDocument linkDocument : linkDocuments) {
			ODataLink link = new ODataLink((ParserDocument) linkDocument);
			link.setBaseUrl(baseUrl);
			links.add(link);
		}
		return links;
	}

	/**
	 * Retrieves SAPData icons
	 * 
	 * @return Collection of icons found in the entry if any
	 */
	@Override
	public List<IODataIcon> getIcons() {
		materialize();
		String sapDataNsPrefix = prefixMapping
				.get("http://www.sap.com/Protocols/SAPData");
		List<IParserDocument> iconDocuments = getDocuments(sapDataNsPrefix
				+ ":icon");
		List<IODataIcon> icons = new ArrayList<IODataIcon>();
		String baseUrl = getBaseUrl();
		for (IParserDocument iconDocument : iconDocuments) {
			ODataIcon icon = new ODataIcon((ParserDocument) iconDocument);
			icon.setBaseUrl(baseUrl);
			icons.add(icon);
		}
		return icons;
	}

	@Override
	public List<IODataLink> getRelatedDataLinks() {
		materialize();
		String atomNsPrefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		List<IParserDocument> linkDocuments = getDocuments(atomNsPrefix
				+ ":link");
		List<IODataLink> links = new ArrayList<IODataLink>();
		String baseUrl = getBaseUrl();
		for (IParserDocument linkDocument : linkDocuments) {
			ODataLink link = new ODataLink((ParserDocument) linkDocument);
			String rel = link.getRel();
			if (rel != null && rel.contains("/related/")) {
				resolveTargetCollection(link);
				link.setSchema(schema);
				link.setBaseUrl(baseUrl);
				links.add(link);
			}
		}
		return links;
	}

	/**
	 * Retrieves sap:action links
	 * 
	 * @return collection of sap:action links retrieved from the entry
	 * @see IODataLink
	 */
	@Override
	public List<IODataLink> getActionLinks() {
		materialize();
		String atomNsPrefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		String sapDataNsPrefix = prefixMapping
				.get("http://www.sap.com/Protocols/SAPData");
		List<IParserDocument> linkDocuments = getDocumentsWithAttribute(
				sapDataNsPrefix + ":semantics", "action", new String[] { atomNsPrefix
						+ ":link" });
		List<IODataLink> links = new ArrayList<IODataLink>();
		String baseUrl = getBaseUrl();
		for (IParserDocument linkDocument : linkDocuments) {
			ODataLink link = new ODataLink((ParserDocument) linkDocument);
			link.setBaseUrl(baseUrl);
			links.add(link);
		}
		return links;
	}

	/**
	 * Resolves target collection id for the given link (it should be the one
	 * pointing to the related entry set). If the id is successfully found, it's
	 * setup into the link object and also returned.
	 * 
	 * @param link
	 *            link object that should be filled in with target collection
	 *            id.
	 * @return target collection id found
	 */
	protected String resolveTargetCollection(IODataLink link) {
		// The navigation property name is the text after the last slash of rel: a rel ending in
		// /related/Items looks up Items for this entry's collection. A rel ending in a slash
		// leaves the link unchanged and returns null.
		String targetCollectionId = null;
		String rel = link.getRel();
		if (rel != null) {
			if (rel.contains("/related/")) {
				int lastSlashIndex = rel.lastIndexOf('/');
				if (lastSlashIndex >= 0 && lastSlashIndex < rel.length() - 1) {
					String navigationPropertyName = rel
							.substring(lastSlashIndex + 1);
					targetCollectionId = schema
							.getTargetCollectionIdForNavigationProperty(
									collectionId, navigationPropertyName);
					link.setTargetCollectionId(targetCollectionId);
				}
			}
		}
		return targetCollectionId;
	}

	/**
	 * Relative hrefs resolve against the entry's own xml:base (the parser copies a feed's xml:base
	 * onto its entries), else against the base URL of the schema's service document.
	 */
	protected String getBaseUrl() {
		String baseUrl = getAttribute("xml:base");
		if (baseUrl == null && schema != null && schema.getServiceDocument() != null) {
			baseUrl = schema.getServiceDocument().getBaseUrl();
		}
		return baseUrl;
	}

	@Override
	public IODataLink getSelfLink() {
		String atomNsPrefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		List<IParserDocument> linkDocuments = getDocuments(atomNsPrefix
				+ ":link");
		String baseUrl = getBaseUrl();
		// Self links are preferred over edit links, both matched case-insensitively; null when
		// neither exists.
		for (IParserDocument linkDocument : linkDocuments) {
			ODataLink link = new ODataLink((ParserDocument) linkDocument);
			String rel = link.getRel();
			if (rel != null && rel.equalsIgnoreCase("self")) {
				link.setBaseUrl(baseUrl);
				return link;
			}
		}
		// no self link, fall back to the edit link
		for (IParserDocument linkDocument : linkDocuments) {
			ODataLink link = new ODataLink((ParserDocument) linkDocument);
			String rel = link.getRel();
			if (rel != null && rel.equalsIgnoreCase("edit")) {
				link.setBaseUrl(baseUrl);
				return link;
			}
		}
		return null;
	}

	@Override
	public IODataLink getSubscriptionLink() {
		String atomNsPrefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		List<IParserDocument> linkDocuments = getDocuments(atomNsPrefix + ":link");
		String baseUrl = getBaseUrl();
		for (IParserDocument linkDocument : linkDocuments) {
			ODataLink link = new ODataLink((ParserDocument) linkDocument);
			String rel = link.getRel();
			// The suffix match is case-sensitive and the first matching link wins.
			if (rel != null && rel.endsWith("rel#subscribe")) {
				link.setBaseUrl(baseUrl);
				return link;
			}
		}
		return null;
	}

	@Override
	public Date getLastUpdated() {
		Date date = null;
		materialize();
		String atomNsPrefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		String updated = getValue(atomNsPrefix + ":updated");
		// Null when there is no updated element or no pattern fits; patterns are tried in order,
		// as in getPropertyValueParsed.
		if (updated != null) {
			for (String pattern : EDMDATETIME_PATTERNS) {
				try {
					DateFormat dateFormat = new SimpleDateFormat(pattern);
					date = dateFormat.parse(updated);
					return date;
				} catch (Exception exc) {
					// try the next pattern
				}
			}
		}
		return date;
	}

	@Override
	public String getAuthorName() {
		materialize();
		String atomNsPrefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		return getValue(atomNsPrefix + ":author", atomNsPrefix + ":name");
	}

	@Override
	public void setTitle(String title) {
		String atomNsPrefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		putValue(title, atomNsPrefix + ":title");
	}

	@Override
	public void setSummary(String summary) {
		String atomNsPrefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		putValue(summary, atomNsPrefix + ":summary");
	}

	@Override
	public void setAuthorName(String authorName) {
		String atomNsPrefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		putValue(authorName, atomNsPrefix + ":author", atomNsPrefix + ":name");
	}

	@Override
	public void putPropertyValue(String propertyName, String propertyValue) {
		putPropertyValue(propertyName, propertyValue, true);
	}

	@Override
	public void putPropertyValue(String propertyName, String propertyValue,
			boolean useDefaultPrefix) {
		if (propertyName == null) {
			throw new IllegalArgumentException(
					"Argument 'propertyName' must not be null.");
		}
		if (propertyValue == null) {
			throw new IllegalArgumentException(
					"Argument 'propertyValue' must not be null.");
		}
		// A name without a colon gets the data services namespace prefix; a name with any colon is
		// used as given.
		if (useDefaultPrefix) {
			int prefixSeparatorPosition = propertyName.indexOf(":");
			if (prefixSeparatorPosition < 0) {
				String dataServiceNsPrefix = getPrefix("http://schemas.microsoft.com/ado/2007/08/dataservices");
				propertyName = dataServiceNsPrefix + ":" + propertyName;
			}
		}

		String atomNsPrefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		String meNsPrefix = prefixMapping
				.get("http://schemas.microsoft.com/ado/2007/08/dataservices/metadata");
		// check for properties directly under the entry before using content
		ParserDocument test = getDocument(meNsPrefix + ":properties");
		// If m:properties sits directly under the entry, values go there; otherwise under
		// content/m:properties, where the content type attribute is added only if it is missing
		// and the document is not JSON.
		if (test != null) { // media content
			putValue(propertyValue, meNsPrefix + ":properties", propertyName);
		} else { // non-media - propertyName rerouted to content/m:properties
			putValue(propertyValue, atomNsPrefix + ":content", meNsPrefix
					+ ":properties", propertyName);
			if (getAttribute(atomNsPrefix + ":content", "type") == null
					&& !isJson) {
				putAttribute(content_type, atomNsPrefix + ":content", "type");
			}
		}
	}

	@Override
	public void putComplexPropertyValue(String propertyValue, String... propertyName) {
		// Each element of propertyName is one path segment below the properties element, e.g.
		// ("Address", "City").
		if (propertyName == null) {
			throw new IllegalArgumentException(
					"Argument 'propertyName' must not be null.");
		}
		if (propertyValue == null) {
			throw new IllegalArgumentException(
					"Argument 'propertyValue' must not be null.");
		}

		String dataServiceNsPrefix = getPrefix("http://schemas.microsoft.com/ado/2007/08/dataservices");
		String atomNsPrefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		String meNsPrefix = prefixMapping
				.get("http://schemas.microsoft.com/ado/2007/08/dataservices/metadata");

		// check for properties directly under the entry before using content
		ParserDocument test = getDocument(meNsPrefix + ":"
				+ "properties");
		int pathLength = propertyName.length;
		ArrayList<String> properties = new ArrayList<String>();
		if (test != null) {
			properties.add(meNsPrefix + ":" + "properties");
		} else {
			properties.add(atomNsPrefix + ":" + "content");
			properties.add(meNsPrefix + ":" + "properties");
			// In the content layout the type attribute is written on every call, replacing any
			// existing value, whether or not the document is JSON.
			putAttribute(content_type, atomNsPrefix + ":"
					+ "content", "type");
		}
		for(String property:propertyName)
		{
			// Segments whose text contains "content" or "properties" anywhere are not appended;
			// the container segments come only from the list built above. A segment without a
			// colon gets the data services prefix.
			if (property.indexOf("content")<0 && property.indexOf("properties")<0)
			{
			int prefixSeparatorPosition = property.indexOf(":");
			if (prefixSeparatorPosition < 0) {
				dataServiceNsPrefix = getPrefix("http://schemas.microsoft.com/ado/2007/08/dataservices");
				property = dataServiceNsPrefix + ":" + property;
			}
		properties.add(property);
			}
		}
		
		String[] propertyRoute = new String[properties.size()];
		propertyRoute = properties.toArray(propertyRoute);
		
		putValue(propertyValue, propertyRoute);
	}

	/**
	 * Parses the id value, extracts the collection id according to the OData v.
	 * 1.0 and 2.0, and stores it. The id value should be set beforehand.
	 */
	protected void parseCollectionId() {
		// Takes the last slash-separated segment of the id and drops everything from the first '('
		// on, so an id ending in /Products(7) gives Products. A null id leaves collectionId unset.
		// getId materializes the entry first.
		String id = getId();
		if (id != null) {
			String[] splittedId = id.split("/");
			int splittedLength = splittedId.length;
			if (splittedLength != 0) {
				String lastSplitedPart = splittedId[splittedLength - 1];
				int collectionPostPos = lastSplitedPart.indexOf('(');
				if (collectionPostPos < 0) {
					collectionId = lastSplitedPart;
				} else {
					collectionId = lastSplitedPart.substring(0,
							collectionPostPos);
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

	@Override
	public void write(BufferedWriter writer) throws PersistenceException {
		try {
			// The collection id goes on its own line after the document, so read must consume the
			// same order; a null id is written as an empty line. A JSON entry is materialized first.
			materialize();
			super.write(writer);
			// Second element is the value of the field COLLECTIONID
			if (collectionId != null) {
				writer.write(collectionId);
			}
			writer.newLine();
		} catch (IOException exc) {
			exc.printStackTrace();
			throw new PersistenceException(
					254004,
					"Writing document has failed.", exc);
		}
	}

	@Override
	public void read(BufferedReader reader) throws PersistenceException {
		try {
			// Must mirror write: the document first, then exactly one line for the collection id; an
			// empty line reads as a null id, parsed again from the entry id when asked for.
			super.read(reader);
			// Second element is the value of the field COLLECTIONID
			collectionId = reader.readLine();
			if ("".equals(collectionId)) {
				collectionId = null;
			}
		} catch (IOException exc) {
			exc.printStackTrace();
			throw new PersistenceException(
					254005,
					"Reading document has failed.", exc);
		}
	}

	@Override
	public List<IODataProperty> getGPVisibleInListPropertiesData() {
		String gpPrefix = getPrefix("http://www.sap.com/Protocols/SAPData/GenericPlayer");
		// Properties lacking the attribute count as matching, and values are compared to "true"
		// case-insensitively; the other GP and SAP helpers work the same way.
		return getPropertiesDataWithAttribute(gpPrefix + ":visible-in-list", Boolean.TRUE.toString(), true);
	}

	@Override
	public List<IODataProperty> getGPVisibleInDetailPropertiesData() {
		String gpPrefix = getPrefix("http://www.sap.com/Protocols/SAPData/GenericPlayer");
		return getPropertiesDataWithAttribute(gpPrefix + ":visible-in-detail", Boolean.TRUE.toString(), true);
	}

	@Override
	public List<IODataProperty> getSAPSearchablePropertiesData() {
		String sapPrefix = getPrefix("http://www.sap.com/Protocols/SAPData");
		return getPropertiesDataWithAttribute(sapPrefix + ":searchable", Boolean.TRUE.toString(), true);
	}

	@Override
	public List<IODataProperty> getGPUseInSearchPropertiesData() {
		String gpPrefix = getPrefix("http://www.sap.com/Protocols/SAPData/GenericPlayer");
		return getPropertiesDataWithAttribute(gpPrefix + ":use-in-search", Boolean.TRUE.toString(), true);
	}

	@Override
	public void putDocument(IParserDocument document, String... route) throws IllegalArgumentException {
		// An inserted document can change where the properties sit, so the recorded layout is
		// reset to undetected.
		arePropertiesUnderContent = NOT_TESTED;
		super.putDocument(document, route);
	}

	/**
	 * Materializes the entry if it was created as not materialized. Reads data
	 * from jsonObject into the entry documents.
	 */
	protected void materialize() {
		if (isMaterialized == false) {
			// The __metadata member supplies the id from its uri member and, when present, the
			// content type and media source.
			Set<Map.Entry<String, JsonElement>> propertiesSet = jsonObject.entrySet();
			Iterator<Map.Entry<String, JsonElement>> iterator = propertiesSet.iterator();

			while (iterator.hasNext()) {
				Map.Entry<String, JsonElement> property = iterator.next();

				if (property.getKey().equalsIgnoreCase("__metadata")) {
					putId(property.getValue().getAsJsonObject()
							.get("uri").getAsString());
					// The uri is also the self link, as an Atom entry would carry it.
					IODataLink selfLink = new ODataLink();
					selfLink.putAttribute("self", "rel");
					selfLink.putAttribute(property.getValue().getAsJsonObject()
							.get("uri").getAsString(), "href");
					this.putDocument(selfLink.getDocument());
					if (property.getValue().getAsJsonObject().has("content_type")) {
						putContentType(property.getValue().getAsJsonObject()
								.get("content_type").getAsString());
					}
					if (property.getValue().getAsJsonObject().has("media_src")) {
						putMediaSrc(property.getValue().getAsJsonObject()
								.get("media_src").getAsString());
					}
				}

				else {
					// A nested object without __metadata is a deferred navigation link or an
					// expanded feed ({"results":[...]}), one whose __metadata has a uri is an
					// expanded entry: each becomes a related-data link titled with the member name,
					// expanded entries inline. Other objects with __metadata are complex values: each
					// other member is written under the path (name, member). JSON nulls are left out.
					if (property.getValue().isJsonNull()) {
						continue;
					} else if (property.getValue().isJsonObject()) {
						String propertyName = property.getKey();
						JsonObject tempObj = property.getValue().getAsJsonObject();
						boolean isEntry = tempObj.has("__metadata")
								&& tempObj.getAsJsonObject("__metadata").has("uri");

						if (!tempObj.has("__metadata") || isEntry) {
							IODataLink link = new ODataLink();
							link.putAttribute(RELATED_LINK_PREFIX + propertyName, "rel");
							if (tempObj.has("__deferred")) {
								// unresolved link
								String href = tempObj.get("__deferred").getAsJsonObject().get("uri")
										.getAsString();
								link.putAttribute(href, "href");
							} else if (isEntry || tempObj.has("results")) {
								link.putDocument(inlineDocument(isEntry ? tempObj : null,
										isEntry ? null : tempObj.getAsJsonArray("results")));
							} else {
								continue;
							}
							link.putAttribute(propertyName, "title");
							this.putDocument(link.getDocument());
							continue;
						}
						
						Set<Map.Entry<String, JsonElement>> complexPropertiesSet = tempObj.entrySet();
						Iterator<Map.Entry<String, JsonElement>> iterator2 = complexPropertiesSet.iterator();
						
						while (iterator2.hasNext()) {
							Map.Entry<String, JsonElement> entry = iterator2.next();

							if (!(entry.getKey().equalsIgnoreCase("__metadata")) && !entry.getValue().isJsonNull()) {
								String propertyValue = getJsonValue(entry.getValue());
								putComplexPropertyValue(propertyValue, propertyName, entry.getKey());
							}
						}
					}

					else {
						// Simple values are stored as their text, numbers and booleans too; JSON
						// dates become Edm.DateTime text.
						String propertyValue = getJsonValue(property.getValue());
						putPropertyValue(property.getKey(), propertyValue);
					}
				}
			}

		}
		isMaterialized = true;
	}

	/**
	 * The text of a JSON value. A date "/Date(1393977600000)/" (milliseconds since 1970, UTC) becomes
	 * the Edm.DateTime text an Atom entry carries, "2014-03-05T00:00:00", so both formats give the
	 * same property values.
	 */
	private static String getJsonValue(JsonElement value) {
		String text = value.getAsString();
		Matcher jsonDate = JSON_DATE.matcher(text);
		if (jsonDate.matches()) {
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			text = dateFormat.format(new Date(Long.parseLong(jsonDate.group(1))));
		}
		return text;
	}

	/**
	 * Builds the m:inline element of an expanded navigation: the single entry, or a feed of the
	 * entries (put in reverse, as putDocument inserts each one first).
	 */
	private ParserDocument inlineDocument(JsonObject entry, JsonArray entries) {
		String atomNsPrefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		ParserDocument inline = new ParserDocument(prefixMapping
				.get("http://schemas.microsoft.com/ado/2007/08/dataservices/metadata") + ":inline");
		if (entry != null) {
			ODataEntry inlineEntry = new ODataEntry(entry);
			inlineEntry.materialize();
			inline.putDocument(inlineEntry);
		} else {
			inline.putDocument(new ParserDocument(atomNsPrefix + ":feed"));
			for (int i = entries.size() - 1; i >= 0; i--) {
				ODataEntry inlineEntry = new ODataEntry(entries.get(i).getAsJsonObject());
				inlineEntry.materialize();
				inline.putDocument(inlineEntry, atomNsPrefix + ":feed");
			}
		}
		return inline;
	}

	@Override
	public Long getCacheTimestamp() {
		return cache_timestamp;
	}

	@Override
	public void setCacheTimestamp(Long timestamp) {
		this.cache_timestamp = timestamp;
	}

	@Override
	public cacheState getCachestate() {
		return Cachestate;
	}

	@Override
	public void setCachestate(cacheState cachestate) {
		Cachestate = cachestate;
	}

	@Override
	public boolean getIsLocal() {
		return isLocalEntry;
	}

	@Override
	public void setIsLocal(boolean isLocal) {
		isLocalEntry = isLocal;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The field order here must match readExternal exactly. The JSON object is transient, so
		// the entry is materialized first.
		materialize();
		super.writeExternal(out);
		out.writeBoolean(isMaterialized);
		out.writeObject(collectionId);
		out.writeObject(Cachestate);
		out.writeBoolean(isLocalEntry);
		out.writeObject(cache_timestamp);
		out.writeInt(arePropertiesUnderContent);
		out.writeUTF(content_type);

		out.flush();
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {

		try {
			super.readExternal(in);
			// Fields are read in the same order writeExternal writes them.
			isMaterialized = in.readBoolean();
			collectionId = (String) in.readObject();
			Cachestate = (cacheState) in.readObject();
			isLocalEntry = in.readBoolean();
			cache_timestamp = (Long) in.readObject();
			arePropertiesUnderContent = in.readInt();
			content_type = in.readUTF();
		} catch (ParseException e) {
			e.printStackTrace();
			throw new IOException(e.toString());
		}
	}

	@Override
	public ODataEntry clone() throws CloneNotSupportedException {
		// The JSON object is shared by reference, so an unmaterialized clone and this entry read
		// from the same source.
		ODataEntry clone = new ODataEntry(super.clone(), schema);
		clone.arePropertiesUnderContent = this.arePropertiesUnderContent;
		clone.cache_timestamp = this.cache_timestamp;
		clone.Cachestate = this.Cachestate;
		clone.collectionId = this.collectionId;
		clone.content_type = this.content_type;
		clone.isLocalEntry = this.isLocalEntry;
		clone.isMaterialized = this.isMaterialized;
		clone.jsonObject = this.jsonObject;
		clone.schema = this.schema;
		return clone;
	}
}
