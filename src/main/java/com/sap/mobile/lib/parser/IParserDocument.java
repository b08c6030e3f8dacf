package com.sap.mobile.lib.parser;

import com.sap.mobile.lib.persistence.IPersistable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * This interface is used to represent a XML document. It is used by the odata parser at the highest
 * level, but other XPath APIs from different vendors can be easily integrated.
 */
public interface IParserDocument extends IPersistable {
    /**
     * Constant representing the XMLNS of the atom format.
     */
    public static final String XMLNS_ATOM_URI = "http://www.w3.org/2005/Atom";
    /**
     * Constant representing the XMLNS of the atom publishing protocol.
     */
    public static final String XMLNS_APPLICATION_URI = "http://www.w3.org/2007/app";

    /**
     * Constant representing XMLNS of Edm.
     */
    public static final String XMLNS_EDM_URI = "http://schemas.microsoft.com/ado/2007/05/edm";
    /**
     * Constant representing XMLNS of Edmx.
     */
    public static final String XMLNS_EDMX_URI = "http://schemas.microsoft.com/ado/2007/06/edmx";
    /**
     * Constant representing XMLNS of SAP namespace.
     */
    public static final String XMLNS_SAP_URI = "http://www.sap.com/Protocols/SAPData";
    /**
     * Constant representing XMLNS of data services.
     */
    public static final String XMLNS_DATASERVICES_URI = "http://schemas.microsoft.com/ado/2007/08/dataservices";
    /**
     * Constant representing XMLNS of metadata.
     */
    public static final String XMLNS_METADATA_URI = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata";
    /**
     * Constant representing XMLNS of generic player.
     */
    public static final String XMLNS_GENERICPLAYER_URI = "http://www.sap.com/Protocols/SAPData/GenericPlayer";
    /**
     * Name for feed element.
     */
    public static final String ELEMENT_FEED = "feed";
    /**
     * Name for id element.
     */
    public static final String ELEMENT_ID = "id";
    /**
     * This string is used to specify the name of the root document which represents the root of a tree.
     */
    public static final String ROOT_DOCUMENT_NAME = "ROOT";
    /**
     * This map contains all mappings prefix =&gt; URI.
     */
    public static final Map<String, String> DEFAULT_PREFIXMAPPING = new HashMap<String, String>();
    /**
     * All supported EDM simple types as defined in the odata protocol.
     */
    public static enum EDMSIMPLETYPES {

        /**
         * Binary data stream.
         */
        BINARY,
        /**
         * Boolean value.
         */
        BOOLEAN,
        /**
         * Date and time, ranging in value from January&#160; 1,&#160;1900 to June&#160; 6, 9999,
         * with an accuracy of three hundredths of a second (300 milliseconds).
         */
        DATETIME,
        /**
         * Time values.
         */
        TIME,
        /**
         * Date and time with a time zone. Range and precision is equivalent of the datetime type.
         */
        DATETIMEOFFSET,
        /**
         * A decimal value with declared precision and scale.
         */
        DECIMAL,
        /**
         * A floating point number with 7 digits precision that conforms to the IEEE 754 standard.
         */
        FLOAT,
        /**
         * A double precision floating point number with 15 digits precision that conforms to the
         * IEEE 754 standard.
         */
        DOUBLE,
        /**
         * A 16-byte (128-bit) unique identifier value.
         */
        GUID,
        /**
         * 8-bit signed integer value.
         */
        SBYTE,
        /**
         * A 16-bit signed integer.
         */
        INT16,
        /**
         * 32-bit signed integer.
         */
        INT32,
        /**
         * 64-bit signed integer.
         */
        INT64,
        /**
         * 8-bit unsigned integer value.
         */
        BYTE,
        /**
         * String value.
         */
        STRING,
        /**
         * A floating point number with 7 digits precision that conforms to the IEEE 754 standard.
         */
        SINGLE,
    }
    /**
     * This constant represents the regexp for the EDM.Time duration format.
     */
    public static final String EDMTIME_PATTERN = "P((\\d+)Y)?((\\d+)M)?((\\d+)D)?(T((\\d+)H)?((\\d+)M)?((\\d+)(\\.(\\d+))?S)?)?";
    /**
     * This constant represents the date patterns for the EDM.DateTime.
     */
    public static final String[] EDMDATETIME_PATTERNS = { "yyyy-MM-dd'T'HH:mm:ss.SSSZZ", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ssZZ",
        "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mmZZ", "yyyy-MM-dd'T'HH:mm" };

    /**
     * Constant representing the date patterns for EDM.DateTimeOffset.
     */
    public static final String[] EDMDATETIMEOFFSET_PATTERNS = { "yyyy-MM-dd'T'HH:mm:ss.SSS0000ZZ", "yyyy-MM-dd'T'HH:mm:ss.SSS0000", "yyyy-MM-dd'T'HH:mm:ssZZ",
        "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mmZZ", "yyyy-MM-dd'T'HH:mm" };

    /**
     * the attribute name for the etags
     */
    public static final String ATTRIBUTE_ETAG = "m:etag";

    /**
     * Upper-case prefix that includes the dot, matching the upper-case EDMSIMPLETYPES names. For
     * example, "EDM." + EDMSIMPLETYPES.INT32.name() gives "EDM.INT32". Adding another dot when
     * concatenating would give "EDM..INT32".
     */
    public static final String ATTRIBUTE_VALUEPREFIX_EDMTYPE = "EDM.";

    /**
     * Object.clone is protected. Declaring it here as public makes it callable through the
     * interface type, and the covariant return type means the result needs no cast. Every
     * implementing class must therefore override clone with public access.
     * CloneNotSupportedException stays checked, so callers must still catch or declare it. The
     * interface does not say how deep the copy goes.
     */
    public IParserDocument clone() throws CloneNotSupportedException;

    /**
     * Returns the first found document at the specified path. See {@link #getDocuments(String...)}
     * for more information on paths.
     *
     * @param path the path to search the first document
     * @return the document or <code>null</code> if no document exists at the path
     * @throws IllegalArgumentException if the path or any element of the path is <code>null</code>
     *             or empty.
     */
    public abstract IParserDocument getDocument(String... path) throws IllegalArgumentException;

    /**
     * Returns the list of documents found at the specified path. A path is identified by an
     * elementType and a qualifier is used to identify on which level the element is. The qualifier
     * path is part of the element.
     * <ul>
     * <li>The simplest path is: <code>element</code> this path returns all elements in the root
     * document.</li>
     * <li>The more complex path is: <code>element1/element2/element3</code>, this path returns all
     * elements 3 in all elements 2 in the all elements 1 in the root document.</li>
     * </ul>
     * Attributes on elements are not supported, the path to the attribute level itself has to be
     * used to get the attribute value.
     *
     * @param path the path to search for
     * @return unmodifiable List of documents at the specified path. The list is
     *         <b>empty</b> if no documents exists at this path. The elements in the list are
     *         <b>not</b> null.
     * @throws IllegalArgumentException if the path or any element of the path is <code>null</code>
     *             or empty.
     */
    public abstract List<IParserDocument> getDocuments(String... path) throws IllegalArgumentException;

    /**
     * Returns the first found document at the specified path that contains an attribute with the
     * specified attribute name, attribute value pair. See {@link #getDocuments(String...)} for more
     * information on paths. No namespaces are taken into account, only local names are searched.
     *
     * @param attrQName the attribute name to look after
     * @param attrValue the attribute value to look after
     * @param nullable whether a document without the attribute matches as well
     * @param path the path to search the documents
     * @return the document or null if no document exists with this attribute on this level
     */
    public abstract IParserDocument getDocumentWithAttribute(String attrQName, String attrValue, boolean nullable, String... path);

    /**
     * @param attrQName the QName to look after
     * @param attrValue the value to look after
     * @param path the path where to search the documents
     * @return returns rather the first document with the attribute or <code>null</code>. See
     *         {@link #getDocumentsWithAttribute(String, String, String...)} for description of the
     *         values.
     */
    public abstract IParserDocument getDocumentWithAttribute(String attrQName, String attrValue, String... path);

    /**
     * Returns a list of documents found at the specified path that contains an attribute with the
     * specified attribute name, attribute value pair.
     *
     * @param attrQName the attribute name to look for.
     * @param attrValue the attribute value to look for.
     * @param nullable whether a document without the attribute matches as well
     * @param path the path to search the documents.
     * @return list of documents at the specified path. The list is empty if no documents exists at
     *         this path. The elements in the list are not null.
     */
    public abstract List<IParserDocument> getDocumentsWithAttribute(String attrQName, String attrValue, boolean nullable, String... path);

    /**
     * Returns a list of documents found at the specified path that contains an attribute with the
     * specified attribute name, attribute value pair. See {@link #getDocuments(String...)} for more
     * information on paths.
     *
     * @param attrQName the attribute QName to look after all documents with this attribute
     * @param attrValue the value of the attribute to look for
     * @param path the path to search the documents at
     * @return list of documents at the specified path. The list is <b>empty</b> if no documents
     *         exists at this path. The elements in the list are <b>not</b> null.
     */
    public abstract List<IParserDocument> getDocumentsWithAttribute(String attrQName, String attrValue, String... path);

    /**
     * Returns a list of documents found at the specified path that contains an attribute with the
     * specified attribute name, attribute value pair. See {@link #getDocuments(String...)} for more
     * information on paths. No namespaces are taken into account, only local names are searched.
     *
     * @param attrQName the attribute QName to look after all documents with this attribute
     * @param attrValue the value of the attribute to look for
     * @param path the path to search the documents at
     * @return list of documents at the specified path. The list is <b>empty</b> if no documents
     *         exists at this path. The elements in the list are <b>not</b> null.
     */
    public abstract List<IParserDocument> getChildDocumentsWithAttribute(String attrQName, String attrValue, boolean nullable, String... path);

    /**
     * Overload without the nullable flag, so only documents that carry the attribute with the
     * given value match. As with getChildDocuments, path names the parent level and the result
     * holds the children.
     * IllegalArgumentException is unchecked, so listing it in the throws clause only documents it
     * and forces no handling.
     */
    public abstract List<IParserDocument> getChildDocumentsWithAttribute(String attrQName, String attrValue, String... path) throws IllegalArgumentException;

    /**
     * Return a specific attribute value of the document. See {@link #getDocuments(String...)} for
     * more information on paths. No namespaces are taken into account, only local names are
     * searched.
     *
     * @param path the path parameter( part of search) to get the document
     * @return the attribute or <code>null</code> if no document exists at this path
     * @throws IllegalArgumentException if the path or any element of the path is <code>null</code>
     *             or empty.
     */
    public abstract String getAttribute(String... path) throws IllegalArgumentException;

    /**
     * Gets the inner attribute value for the attribute. See {@link #getDocuments(String...)} for
     * more information on paths. No namespaces are taken into account, only local names are
     * searched.
     *
     * @param path optional namespace
     * @return the qNameProperty or <code>null</code> if no document exists at this path
     * @throws IllegalArgumentException if the path or any element of the path is <code>null</code>
     *             or empty.
     */
    public abstract List<String> getAttributes(String... path) throws IllegalArgumentException;

    /**
     * Replaces the given attribute or creates it on the specified path. See
     * {@link #getDocuments(String...)} for more information on paths. No namespaces are taken into
     * account, only local names are searched.
     *
     * @param path the path for the attribute
     * @param attr the value to set. If <code>null</code> is given, the value is set to ""
     * @throws IllegalArgumentException if the path or any element of the path is <code>null</code>
     *             or empty.
     */
    public abstract void putAttribute(String attr, String... path) throws IllegalArgumentException;

    /**
     * Removes the specified attribute at the given location. See
     * {@link #getDocuments(String...)} for more information on paths. No namespaces are taken into
     * account, only local names are searched.
     *
     *
     * @param path the path to search the document in which the attribute will be removed
     * @return <code>true</code> if the attribute could be removed.
     */
    public abstract boolean removeAttribute(String... path);

    /**
     * Removes the values of the specified attributes at the given location.
     *
     *
     * @param path the path to search the document in which the attribute will be removed
     * @return <code>true</code> if the attribute could be removed.
     */
    public abstract boolean removeAttributes(String... path);

    /**
     * Returns the inner value for the path defined. If you need the inner value of an attribute you
     * need to specify this attribute as last element in the path. See
     * {@link #getDocuments(String...)} for more information on paths.
     *
     * @param path the path search for the inner value of a document
     * @return the value held by the document
     */
    public abstract String getValue(String... path) throws IllegalArgumentException;

    /**
     * Gets inner attribute values for the attribute.
     *
     * @param path the search path for the inner attributes of a document.
     *
     * @return the qNameProperty or <code>null</code> if no document exists at this path.
     *
     */
    public abstract List<String> getValues(String... path) throws IllegalArgumentException;

    /**
     * Set the inner value for a document containing the given path. See
     * {@link #getDocuments(String...)} for more information on paths.
     *
     * @param value the inner value to replace from document
     *
     * @param path The path to search the document to replace a value.
     *
     * @throws IllegalArgumentException if the path or any element of the path is <code>null</code>
     *             or empty.
     */
    public abstract void putValue(String value, String... path) throws IllegalArgumentException;

    /**
     * Set the inner values for a document at the given path. See {@link #getDocuments(String...)}
     * for more information on paths.
     *
     * @param values the inner values to set.
     *
     * @param path the path to seach the document, to set the inner values.
     *
     * @throws IllegalArgumentException if the path or any element of the path is <code>null</code>
     *             or empty.
     */
    public abstract void setValues(List<String> values, String... path) throws IllegalArgumentException;

    /**
     * Replaces the document at the specified path with the new document as copy. No namespaces are
     * taken into account, only local names are searched.
     *
     * @param doc the document to merge
     * @param path the path to search the first document for the<b>copy</b> operation
     * @throws IllegalArgumentException if the path is <code>null</code> or empty.
     */
    public abstract void putDocument(IParserDocument doc, String... path) throws IllegalArgumentException;

    /**
     * Replaces all documents at the specified path with the new documents in the list as copy. See
     * {@link #getDocuments(String...)} for more information on paths.
     *
     * @param path the path to search the document
     * @param docs the documents to set
     * @throws IllegalArgumentException if the path is <code>null</code> or empty.
     */
    public abstract void setDocuments(List<IParserDocument> docs, String... path) throws IllegalArgumentException;

    /**
     * Removes the document at the location specified in the path. See
     * {@link #getDocuments(String...)} for more information on paths.
     *
     * @param path the path to search the document
     * @return <code>true</code> if the element was removed.
     * @throws IllegalArgumentException if the path is <code>null</code> or empty.
     */
    public abstract boolean removeDocument(String... path) throws IllegalArgumentException;

    /**
     * Returns the elementType name of an element document. So a simple test to check if the
     * document is an Entry essentially could look like
     *
     * <pre>
     * Document doc = ...;
     * if (&quot;entry&quot;.equals(doc.getElementName()))
     * {
     *     ...
     * }
     * </pre>
     *
     * If this instance of the Document represented the root node of and entire xml document then
     * the document name is set to the {@link #ROOT_DOCUMENT_NAME} value.
     *
     * @return returns the name of the element.
     */
    public abstract String getElementName();

    /**
     * Sets the name of the element for this element document. See {@link #getElementName()} for
     * information on the use of the name.
     *
     * @param name Sets the name of the element for this element document.
     * @throws IllegalArgumentException if the name of the element is <code>null</code> or empty.
     */
    public abstract void setElementName(String name, String... path) throws IllegalArgumentException;

    /**
     * Returns the string representation of the node tree held. If there is a inner text of this
     * document it is replaces the whole child element list.
     *
     * @return a string representation of the node tree held
     */
    public abstract String toXMLString();

    /**
     * Returns the strings held by this document.
     *
     * @return the strings of this document
     */
    public abstract String[] getStrings();

    /**
     * Returns a set of given function import Complex Property Values for the entity based on the
     * path configured in metadata. The properties may have prefixes or can be without the
     * namespaces.
     *
     * @param propertyPathArr - A string array containing the setpropperty
     * @return propertyvalues - The complex property values for the set path
     */
    public abstract String getFunctionImportComplexPropertyValue(String... propertyPathArr);

    /**
     * Returns all child documents below the documents at the given path. This method has two
     * differences to the getDocuments method: First the path in this case is the parent path and
     * not the path to the calling entity. And the second difference, of course, is the number of
     * documentList in the returned list. The same path in the getDocuments method returns a list of
     * all parents, and in this case, the list of all child documents belonging to the parents.
     *
     * @param path the path to search the parent to get the children
     * @return returns the list of child documents of all parent documents in that path
     * @throws IllegalArgumentException if the path is <code>null</code> or the path contains an
     *             element that is <code>null</code> or empty.
     */
    public abstract List<IParserDocument> getChildDocuments(String... path) throws IllegalArgumentException;

    /**
     * Returns the accessible attributes of the child documents by path.
     *
     * @param path path to get the child documents
     * @return array of attributes
     * @throws IllegalArgumentException if the path is <code>null</code> or the path contains an
     *             element that is <code>null</code> or empty.
     */
    public abstract List<String> getChildAttributes(String... path) throws IllegalArgumentException;

    /**
     * Returns the name-value-pairs of the attribute of the child documents.
     *
     * @param namespaces namespaces to get the attribute value
     * @return a non-<code>null</code> map containing the name-value pairs of the child documents
     */
    public abstract Map<String, String> getChildAttributeMap(String... namespaces) throws IllegalArgumentException;

    /**
     * Saves the provided values list into the desired document.<br/>
     * Example: The document:
     *
     * <pre>
     *  &lt;document&gt;
     *      &lt;element attr1="1" /&gt;
     *      &lt;element attr1="2" /&gt;
     *  &lt;/document&gt;
     * </pre>
     *
     * The parameters: a) valuesToSet will be an instance of ArrayList<String> containing values
     * {"value", "val", "v"} b) path: "ROOT/document/element"
     *
     * The result:
     *
     * <pre>
     *  &lt;document&gt;
     *      &lt;element attr1="1"&gt;value&lt;/element&gt;
     *      &lt;element attr1="2"&gt;val&lt;/element&gt;
     *      .
     *      .
     *      .
     *      &lt;element ...&gt;value&lt;/element&gt;
     *  &lt;/document&gt;
     * </pre>
     *
     * @param valuesToSet the values that are set in the document
     * @param path the path into the document where the value in the list is going to be set
     * @throws IllegalArgumentException if the path is <code>null</code> or the path contains an
     *             element that is <code>null</code> or empty.
     */
    public abstract void setAttributes(List<String> valuesToSet, String... path) throws IllegalArgumentException;

    /**
     * Gets the namespace prefix for the given namespace uri.
     *
     * @param uri the namespace uri.
     * @return String the namespace prefix for the given namespace uri.
     * @throws IllegalArgumentException if uri is <code>null</code>
     */
    public abstract String getPrefixForUri(String uri) throws IllegalArgumentException;

}
