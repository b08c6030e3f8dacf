package com.sap.mobile.lib.parser;

import android.content.Context;

import java.io.InputStream;
import java.util.List;

/**
 * The OData Parser API is designed to parse the atom XMLs and extract the Odata data and metadata.
 * IParser provides the abstract implementation for the parsing functionalities. This includes
 * parsing of Servicedocument,Metadata,Odatafeed,OdataEntries and OdataError
 */
public interface IParser {
    /**
     * File format type for XML
     */
    public static final int FORMAT_XML = 1;
    /**
     * File format type for JSON
     */
    public static final int FORMAT_JSON = 2;

    /**
     * Parses the input stream and returns an instance of IParserDocument. If the file type is not
     * appropriate, the result is inconsistent.
     *
     * @param inputStream Represents the data of an entry or a feed, The atom document.
     * @return Returns the representation of the parsed document as an instance of the ParserDocument.
     * @throws ParserException
     */
    public abstract IParserDocument parse(InputStream inputStream) throws ParserException, IllegalArgumentException;

    /**
     * Parses the given document and returns an instance of IParserDocument. If the file type is not
     * appropriate, the result is inconsistent.
     *
     * @param entrypath Represents the data of an entry or a feed, The atom document.
     * @return Returns the representation of the parsed document as an instance of the ParserDocument.
     * @throws ParserException
     */
    public abstract IParserDocument parse(String entrypath) throws ParserException, IllegalArgumentException;

    /**
     * Returns a servicedocument object by parsing an input stream representing a servicedocument
     *
     * @param inputStream represents an InputStream of a valid service document xml
     * @return The service document information as instance of ODataServiceDocumentImpl
     * @throws ParserException
     */
    IODataServiceDocument parseODataServiceDocument(InputStream inputStream) throws ParserException, IllegalArgumentException;

    /**
     * Returns a servicedocument object by parsing a document representing a servicedocument
     *
     * @param serviceDocumentPath represents a document having Service document information
     * @return The service document information as instance of ODataServiceDocumentImpl
     * @throws ParserException
     */
    IODataServiceDocument parseODataServiceDocument(String serviceDocumentPath) throws ParserException, IllegalArgumentException;

    /**
     * Returns an ODataFeed object (incl. entries) by parsing the InputStream representing an ODataFeed.
     *
     * @param inputStream represents the InputStream representing a feed
     * @param targetNameSpace the target Namespace ( schema namespace) .
     * @param schema
     * @return ODataFeed object parsed from the content
     */
    IODataFeed parseODataFeed(InputStream inputStream, String targetNameSpace, IODataSchema schema) throws ParserException;

    /**
     * Returns an ODataFeed object (incl. entries) by parsing the string representing an ODataFeed.
     * @param inputStream represents the string representing a feed
     * @param targetNameSpace the target Namespace ( schema namespace) .
     * @param schema
     * @return ODataFeed object parsed from the content
     * @throws ParserException
     */
    IODataFeed parseODataFeed(String inputStream, String targetNameSpace, IODataSchema schema) throws ParserException;

    /**
     * Returns a schema object by parsing the InputStream representing a metadata xml.
     *
     * @param inputStream represents the InputStream representing a metadata xml.
     * @param odataServiceDocument the service document.
     * @return the schema from an InputStream.
     * @throws ParserException
     */
    IODataSchema parseODataSchema(InputStream inputStream, IODataServiceDocument odataServiceDocument)
            throws ParserException, IllegalArgumentException;

    /**
     * Returns a schema object by parsing the document representing a metadata xml.
     * @param metadataPath the path of the atom document.
     * @param serviceDocument the service document.
     * @return the schema.
     * @throws ParserException
     */
    IODataSchema parseODataSchema(String metadataPath, IODataServiceDocument serviceDocument) throws ParserException, IllegalArgumentException;

    /**
     * Returns an Opensearchdescription object by parsing the InputStream representing a openSearchDescription doc.
     *
     * @param inputStream represents an InputStream containing information for the OpenSearchDescription document that is searchable
     * @return returns OpenSearchDescription object
     * @throws ParserException
     */
    IODataOpenSearchDescription parseODataOpenSearchDescription(InputStream inputStream, String path, IODataServiceDocument serviceDocument)
            throws ParserException, IllegalArgumentException;

    /**
     * Returns an Opensearchdescription object by parsing the document representing a openSearchDescription doc.
     * @param openSearchPath the path of the searchable document.
     * @param serviceDocument the service document.
     * @return the Opensearchdescription object.
     * @throws ParserException
     */
    IODataOpenSearchDescription parseODataOpenSearchDescription(String openSearchPath, String path, IODataServiceDocument serviceDocument)
            throws ParserException, IllegalArgumentException;

    /**
     * Returns Odataentry objects by parsing the InputStream representing an entityset from Gateway.
     *
     * @param inputStream represents an InputStream containing the oData Atom format entityset from Gateway
     * @param targetNameSpace TargetNamespace of the schema,in case of sap gateway, targetNamespace will be same as scheme publication namespace.
     * @return returns List of ODataEntry object
     */
    List<IODataEntry> parseODataEntries(InputStream inputStream, String targetNameSpace, IODataSchema schema)
            throws ParserException, IllegalArgumentException;

    /**
     * Returns Odataentry objects by parsing the string representing an entityset from Gateway.
     * @param inputStream represents a string containing the oData Atom format entityset from Gateway
     * @param targetNameSpace the target Namespace ( schema namespace) .
     * @param schema
     * @return returns List of ODataEntry object
     * @throws ParserException
     */
    List<IODataEntry> parseODataEntries(String inputStream, String targetNameSpace, IODataSchema schema) throws ParserException, IllegalArgumentException;

    /**
     * Returns a ODataError object by parsing an InputStream of Odata data.
     *
     * @param inputStream The OData exception in the response body
     * @return returns ODataError object
     * @throws ParserException
     */
    IODataError parseODataError(InputStream inputStream) throws ParserException, IllegalArgumentException;

    /**
     * Returns a ODataError object by parsing a string representation of Odata data.
     * @param odataError OData exception in the response body (raw string)
     * @return the error object.
     * @throws ParserException
     */
    IODataError parseODataError(String odataError) throws ParserException, IllegalArgumentException;

    /**
     * Returns list of OdataEntries representing a function import response.
     *
     * @param inputStream The response body
     * @param function function.
     * @param schema schema.
     * @return returns List of ODataEntry object
     */
    List<IODataEntry> parseFunctionImportResult(InputStream inputStream, IODataFunctionImport function, IODataSchema schema)
            throws ParserException, IllegalArgumentException;

    /**
     * Returns list of OdataEntries representing a function import response.
     * @param inputstreamPath
     * @param function
     * @param schema
     * @return returns List of ODataEntry object
     * @throws ParserException
     */
    List<IODataEntry> parseFunctionImportResult(String inputstreamPath, IODataFunctionImport function, IODataSchema schema)
            throws ParserException, IllegalArgumentException;

    /**
     * Translate Document object to XML string. Namespaces and prefixes remain.
     *
     * @param outputDocument the output document object as instance of IParserDocument
     * @return the XML string of the output document
     */
    String buildODataDocument(IParserDocument outputDocument) throws ParserException, IllegalArgumentException;

    /**
     * Translate entry object to a request body string. Namespaces and prefixes remain.<br>
     * This method creates a 'fake' ODataEntry, which can be sent to the server as request body.<br>
     * A real ODataEntry element needs to contain more.
     *
     * @param entity the entry object which should be translated to a string
     * @param selectedProperties the optional property path used to reduce the set of changed properties. If this parameter is passed the given property paths
     * must conform to the path pattern defined in IODataEntry.putPropertyValue. The wildcard all properties is "*".
     * @param schema the schema of the entry
     * @param payLoadFormat {@link #FORMAT_XML} or {@link #FORMAT_JSON}
     * @return the string represented by the entry
     */
    String buildODataEntryRequestBody(IODataEntry entity, String selectedProperties, IODataSchema schema, int payLoadFormat) throws ParserException;

    /**
     * Unlike the parse and build methods, this method declares no checked exception, so turning
     * the log on or off needs no ParserException handling. It takes an Android Context along with
     * the flag, so a parser used outside Android cannot pass one without having a Context
     * available.
     */
    public void enableParserPerformanceLog(boolean enablePerformanceLog, Context context);

}
