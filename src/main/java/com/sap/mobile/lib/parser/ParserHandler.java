/*
 * SAX handler that flattens an XML document into two parallel lists. routes holds integer name ids
 * and markers; values holds attribute and text strings in the order their markers appear. An
 * element opens with its name id and closes with the negated id; each attribute becomes its id,
 * ATTRIBUTE_ID and the negated id, and text becomes VALUE_ID. Namespace prefixes are normalized
 * through the static ParserDocument.prefixMapping, which startPrefixMapping fills and which
 * persists across parses. After parsing, getDocument turns both lists into a ParserDocument.
 */
package com.sap.mobile.lib.parser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class creates the tree data structure from the OData document.
 *
 */
public class ParserHandler
    extends DefaultHandler
{

    /**
     * Example: <a b="x">hi</a> gives routes [a, b, ATTRIBUTE_ID, -b, VALUE_ID, -a] (names standing
     * for their ids) and values ["x", "hi"].
     */
    protected List<Integer> routes;

    protected List<String> values;

    /**
     * Collects text across several characters callbacks for one text run; null means no text is
     * pending.
     */
    protected StringBuffer buffer;

    @Override
    public void startDocument () throws SAXException {
        super.startDocument();

        this.routes = new ArrayList<Integer>();
        this.values = new ArrayList<String>();
        // Resets all state so one handler can parse several documents; getDocument reflects only
        // the latest parse.
        this.buffer = null;
    }

    @Override
    public void startElement (final String uri, final String localName, final String qName,
            final Attributes attributes) throws SAXException {

        if (this.buffer != null) {
            // Text seen before a child element is flushed here, so it is recorded under the parent
            // ahead of the child's id.
            this.addValue();
        }

        final String name = this.resolveName(uri, localName, qName);
        final int nameId = ParserDocument.getNameId(name, false, true);

        this.routes.add(Integer.valueOf(nameId));

        final int attributeCount = attributes.getLength();
        for (int i = 0; i < attributeCount; i++) {
            final int attrNameId = ParserDocument.getNameId(this.resolveAttributeName(attributes, i), false, true);
            this.routes.add(Integer.valueOf(attrNameId));
            this.routes.add(Integer.valueOf(ParserDocument.ATTRIBUTE_ID));
            this.values.add(attributes.getValue(i));
            this.routes.add(Integer.valueOf(attrNameId * -1));
        }
    }

    @Override
    public void characters (final char[] ch, final int start, final int length) throws SAXException {
        if (this.buffer == null) {
            this.buffer = new StringBuffer();
        }
        this.buffer.append(ch, start, length);
    }

    @Override
    public void endElement (final String uri, final String localName, final String qName) throws SAXException {
        if (this.buffer != null) {
            this.addValue();
        }

        final int id = ParserDocument.getNameId(this.resolveName(uri, localName, qName), false, true);
        this.routes.add(Integer.valueOf(id * -1));
    }

    @Override
    public void startPrefixMapping (final String prefix, final String uri) throws SAXException {
        // Only the first prefix seen for a URI is kept, and default-namespace declarations with an
        // empty prefix are ignored, so later documents using another prefix for the same URI are
        // still named with the first one.
        if (ParserDocument.prefixMapping.containsKey(uri) == false && "".equals(prefix) == false)
        {
            ParserDocument.prefixMapping.put(uri, prefix);
        }

    }

    /**
     * Meant to be called once the parse has ended; mid-parse the routes still contain unclosed
     * elements.
     */
    public ParserDocument getDocument () {
        int i = 0;
        final int[] routeArray = new int[this.routes.size()];
        final Iterator<Integer> iterator = this.routes.iterator();
        while (iterator.hasNext()) {
            routeArray[i++] = iterator.next();
        }
        return new ParserDocument(routeArray, this.values.toArray(new String[] {}));
    }

    protected void addValue () {
        // Whitespace-only text, such as indentation between tags, trims to empty and adds nothing.
        final String value = this.buffer.toString().trim();
        if (value.length() > 0) {
            this.routes.add(Integer.valueOf(ParserDocument.VALUE_ID));
            this.values.add(value);
        }
        this.buffer = null;
    }

    protected String resolveName (final String uri, final String localName, final String qName) {

        String xmlName = qName;
        final String prefix = ParserDocument.prefixMapping.get(uri);

        // With a recorded prefix for the URI, that prefix replaces the one written in the
        // document, so a:title and atom:title on the same namespace get the same id.
        if (prefix != null)
        {
            final StringBuffer buffer = new StringBuffer(prefix);
            buffer.append(':');
            buffer.append(localName);

            xmlName = buffer.toString();
        }
        return xmlName;
    }

    protected String resolveAttributeName (final Attributes attributes, final int i)
    {
        String name;
        String prefix = ParserDocument.prefixMapping.get(attributes.getURI(i));
        if (prefix == null) {
            name = attributes.getQName(i);
        } else {
            final StringBuffer buffer = new StringBuffer(prefix);
            buffer.append(':');
            buffer.append(attributes.getLocalName(i));
            name = buffer.toString();
        }
        return name;
    }
}
