/*
 * Maps OData EDM type names to Java type names, turns typed values into strings, and parses raw
 * property values back into Java objects. typeConvert and convertToString both branch on
 * EdmTypes.toEdmTypes(edmType). Each getAs method returns null for a null input and otherwise
 * parses text into String, Date, Double, Long, Boolean, BigDecimal, Integer or UUID.
 * castToComplexType builds an object of a given class by reflection. castToComplexType and
 * getAsDate log failures and return null; the other parsers let their exceptions reach the caller.
 */
package com.sap.gwpa.proxy;

import com.sap.mobile.lib.parser.IODataProperty;
import com.sap.mobile.lib.supportability.Logger;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * Class with static methods dealing with value casting.
 *
 */
public class TypeConverter {

	/**
	 * Shared by castToComplexType and getAsDate to log failures under TAG before they return null.
	 */
	private static Logger logger = new Logger();
	private static final String TAG = "TypeConverter";
	/**
	 * Shared by getAsDate for text dates after any T has been turned into a space; convertToString
	 * builds its own formatter with the same pattern.
	 */
	private static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static final String DOT = ".";

	/**
	 * Converts EDM Type from the metadata file to the Java Data Type
	 * @param edmType
	 * @return Java Data Type is returned as a String
	 * @throws TypeConversionException
	 */
	public static String typeConvert(String edmType) throws TypeConversionException {

		String javaDataType = null;

		// Several EDM types share one Java type: Int16, Int32, UInt16 and UInt32 all give INTEGER,
		// DateTime and DateTimeOffset give DATE, Byte, Binary and Time give STRING, and UInt64
		// gives DOUBLE.
		switch (EdmTypes.toEdmTypes(edmType)) {

		case Boolean:
			javaDataType = JavaVariableTypeConstants.BOOLEAN;
			break;
		case Byte:
			javaDataType = JavaVariableTypeConstants.STRING;
			break;
		case DateTime:
			javaDataType = JavaVariableTypeConstants.DATE;
			break;
		case DateTimeOffset:
			javaDataType = JavaVariableTypeConstants.DATE;
			break;
		case Decimal:
			javaDataType = JavaVariableTypeConstants.BigDecimal;
			break;
		case String:
			javaDataType = JavaVariableTypeConstants.STRING;
			break;
		case Int16:
			javaDataType = JavaVariableTypeConstants.INTEGER;
			break;
		case Int32:
			javaDataType = JavaVariableTypeConstants.INTEGER;
			break;
		case Int64:
			javaDataType = JavaVariableTypeConstants.LONG;
			break;
		case Single:
			javaDataType = JavaVariableTypeConstants.BigDecimal;
			break;
		case Guid:
			javaDataType = JavaVariableTypeConstants.UUID;
			break;
		case UInt16:
			javaDataType = JavaVariableTypeConstants.INTEGER;
			break;
		case UInt32:
			javaDataType = JavaVariableTypeConstants.INTEGER;
			break;
		case UInt64:
			javaDataType = JavaVariableTypeConstants.DOUBLE;
			break;
		case Double:
			javaDataType = JavaVariableTypeConstants.DOUBLE;
			break;
		case Binary:
			javaDataType = JavaVariableTypeConstants.STRING;
			break;
		case SByte:
			javaDataType = JavaVariableTypeConstants.INT;
			break;
		case Time:
			javaDataType = JavaVariableTypeConstants.STRING;
			break;
		default:
			// A name that matches no listed case is read as qualified, and the part after the
			// first dot is returned, e.g. "Model.Address" gives "Address" and "A.B.C" gives "B.C";
			// a name without a dot throws TypeConversionException.
			if (edmType.contains(DOT)) {
				javaDataType = edmType.substring(edmType.indexOf(DOT) + 1);
				break;
			}
			throw new TypeConversionException("Unknown EDM Type found : "+edmType);
		}
		return javaDataType;
	}

	/**
	 * Converts object value of the given EDM type to a string
	 * @param edmType
	 * @param value
	 * @return returns value as a string
	 */
	public static String convertToString(String edmType, Object value) {
		// Stays empty for types with no case here, such as DateTimeOffset, so those values come
		// back as an empty string.
		String javaValue= "";

		switch (EdmTypes.toEdmTypes(edmType)) {

		case Boolean:
			// The non-date cases call value.toString(), so a null value throws
			// NullPointerException.
			javaValue = value.toString();
			break;
		case Byte:
			javaValue = value.toString();
			break;
		case DateTime:
			// SimpleDateFormat.format accepts a Date or a Number of epoch milliseconds; replacing
			// the space gives the yyyy-MM-ddTHH:mm:ss form that getAsDate reads back.
			SimpleDateFormat DTFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			javaValue = DTFormatter.format(value).replace(" ", "T");
			break;
		case Decimal:
			javaValue = value.toString();
			break;
		case String:
			javaValue = value.toString();
			break;
		case Int16:
			javaValue = value.toString();
			break;
		case Int32:
			javaValue = value.toString();
			break;
		case Int64:
			javaValue = value.toString();
			break;
		case Single:
			javaValue = value.toString();
			break;
		case Guid:
			javaValue = value.toString();
			break;
		case UInt16:
			javaValue = value.toString();
			break;
		case UInt32:
			javaValue = value.toString();
			break;
		case UInt64:
			javaValue = value.toString();
			break;
		case Double:
			javaValue = value.toString();
			break;
		case Binary:
			javaValue = value.toString();
			break;
		case SByte:
			javaValue = value.toString();
			break;
		case Time:
			javaValue = value.toString();
		default:
			break;
		}


		return javaValue;
	}
	
	/**
     * casting object property to complex type
     * @param <T>
     * @param property
     * @param javaType
     * @return
     */
	public static <T> T castToComplexType(Object property,Class<T> javaType) {
		T result = null;
		try{
			// javaType must declare a public constructor taking exactly one IODataProperty, and
			// property is passed to it as the only argument.
			Class<?>[] partypes = new Class<?>[] { IODataProperty.class };
			Constructor<T> c = javaType.getConstructor(partypes);
			result = c.newInstance(property);
		}catch (Exception e) {
			// A missing constructor, an access failure or an exception thrown inside the
			// constructor is logged, and null is returned.
			logger.e(TAG, e.getLocalizedMessage(), e, "castToComplexType");
		}
		return result;
    }
	
	/**
	 * casting object property to String
	 * @param property
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getAsString(Object property){
		if(property==null){
			return null;
		}
		// A non-String property throws ClassCastException; otherwise a new String with the same
		// characters is returned as T.
		return (T) new String((String) property);
	}
	
	/**
	 * casting object property to Date
	 * @param property
	 * @return
	 */
	public static Date getAsDate(String property){
		Date result = null;
		if(property != null){
			try{
				// An empty string gives null without logging.
				if(property.toString().equals("")) {
					return result;
				}
				// Text containing both parentheses is read as epoch milliseconds, e.g. "(1000)"
				// yields the instant one second after the epoch; a non-numeric inner part throws
				// NumberFormatException, which is logged.
				if (property.indexOf("(") != (-1) && property.indexOf(")") != (-1)) {
					String timeString = property.substring(property.indexOf("(") + 1, property.indexOf(")"));
					long timeMillis = Long.valueOf(timeString);
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(timeMillis);
					result = c.getTime();
				} else {
					// Every T becomes a space, so "yyyy-MM-ddTHH:mm:ss" input matches the
					// formatter's pattern; unparseable text is logged and null is returned.
					result = formatter.parse(property.toString().replace("T", " "));
				}
			}catch (Exception e) {
				logger.e(TAG, e.getLocalizedMessage(), e, "getAsDate");
			}
		}
		return result;
	}
	
	/**
	 * casting object property to Double
	 * @param property
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getAsDouble(Object property){
		if(property==null){
			return null;
		}
		// The String cast means a Double object throws ClassCastException; malformed text throws
		// NumberFormatException.
		return (T) Double.valueOf((String) property);
	}
	
	/**
	 * casting object property to Long
	 * @param property
	 * @return
	 */
	public static Long getAsLong(Object property){
		Long result;
		if(property==null){
			return null;
		}
		// Every uppercase L is removed, so "42L" becomes 42; a lowercase l is kept, and
		// Long.valueOf then throws NumberFormatException.
		if(property.toString().contains("L")){
			result = Long.valueOf(property.toString().replace("L", ""));
		}else{
			result = Long.valueOf(property.toString());
		}
		return result;
	}
	
	/**
	 * casting object property to Boolean
	 * @param property
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getAsBoolean(Object property){
		T result=null;
		if(property==null){
			return null;
		}else if(((String)property).equalsIgnoreCase("")){
			result = (T) Boolean.FALSE;
		}else if(Boolean.valueOf((String)property)==Boolean.TRUE){
			result =  (T) Boolean.TRUE;
		}else{
			result =  (T) Boolean.FALSE;
		}
		return result;
	}
	
	/**
	 * casting object property to BigDecimal
	 * @param property
	 * @return
	 */
	public static BigDecimal getAsFloat(String property){
		BigDecimal result;
		if(property==null){
			return null;
		}
		// "1.50" keeps its scale of 2; empty or malformed text throws NumberFormatException.
		result = new BigDecimal(property);
		return result;
	}
	
	/**
	 * casting object property to Int
	 * @param property
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getAsInt(Object property){
		if(property==null){
			return null;
		}
		// toString lets an Integer or numeric text through; out-of-range text or "42L" throws
		// NumberFormatException.
		return (T) Integer.valueOf(property.toString());
	}

	/**
	 * casting object property to UUID
	 * @param property
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getAsUUID(Object property){
		if (property == null) {
			return null;
		}
		// Malformed text throws IllegalArgumentException and a non-String throws
		// ClassCastException.
		return (T) UUID.fromString((String) property);
	}
}
