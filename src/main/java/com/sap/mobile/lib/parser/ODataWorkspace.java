/*
 * Wraps a parsed app:workspace element of an Atom service document and exposes its semantics
 * attribute, its title and its collections. Element and attribute names are built from the
 * prefixes recorded in ParserDocument.prefixMapping, so they match the names ParserHandler stored
 * while parsing. getCollections wraps each collection child and passes the base URL down, so
 * setBaseUrl must be called first for collections to resolve relative links.
 */
package com.sap.mobile.lib.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents an OData workspace.
 *
 */
public class ODataWorkspace
    extends ParserDocument
    implements IODataWorkspace
{

    protected String baseUrl;

    public ODataWorkspace ()
    {
        // The name depends on prefixMapping already holding the app namespace, which ParserHandler
        // fills during parsing.
        super(prefixMapping.get("http://www.w3.org/2007/app") + ":workspace");
    }

    protected ODataWorkspace (final int[] routes, final String[] values)
    {
        super(routes, values);
    }



    public ODataWorkspace(final ParserDocument parserDocument) {
        super(parserDocument);
    }

    @Override
    public String getSemantics () {

        return this.getAttribute(prefixMapping.get("http://www.sap.com/Protocols/SAPData") + ":semantics");
    }

    @Override
    public String getTitle () {
        final String prefix = ParserDocument.prefixMapping.get("http://www.w3.org/2005/Atom");
        return this.getValue(prefix + ":title");
    }

    @Override
    public List<IODataCollection> getCollections () {
        final String prefix = ParserDocument.prefixMapping.get("http://www.w3.org/2007/app");
        final List<IParserDocument> documents = this.getDocuments(prefix
                + ":collection");
        final List<IODataCollection> resultList = new ArrayList<IODataCollection>();
        for (final IParserDocument document : documents) {
            final ODataCollection collection = new ODataCollection((ParserDocument)document);
            // The base URL is copied at call time; a later setBaseUrl on the workspace does not
            // reach collections already returned.
            collection.setBaseUrl(this.baseUrl);
            resultList.add(collection);
        }

        return resultList;
    }

    protected void setBaseUrl (final String baseUrl) {
        this.baseUrl = baseUrl;
    }

}
