/*
 * Walks the XML once with a pull parser, tracking the depth of the current m:properties element.
 * Its direct children and their text are written to the map, one entry each.
 */
package com.sap.smp.rest;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

/**
 * Reads the properties of an OData entry the platform answers with (the children of
 * m:properties) into a map, under their qualified names, e.g. "d:ApplicationConnectionId".
 */
public class SMPParser {

	/**
	 * Puts each property of the entry in the XML into the map; a property without text gets "".
	 * Text that is not such XML leaves the map as it is.
	 */
	public void parseXmlFile(String xml, HashMap<String, String> settings) {
		try {
			// The factory's default parser is not namespace aware, so getName returns the prefixed
			// name that the map keys and the suffix test rely on.
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(xml));
			int propertiesDepth = -1;
			String name = null;
			StringBuilder text = new StringBuilder();
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					// Example: in entry > content > m:properties > d:Id, properties sits at depth
					// 3, so only depth-4 elements such as d:Id become entries.
					if (propertiesDepth == -1 && parser.getName().endsWith(":properties")) {
						propertiesDepth = parser.getDepth();
					} else if (propertiesDepth != -1 && parser.getDepth() == propertiesDepth + 1) {
						name = parser.getName();
						text.setLength(0);
					}
				} else if (event == XmlPullParser.TEXT && name != null) {
					// Text of deeper elements inside a property is appended too, so a complex
					// property yields its parts' text run together.
					text.append(parser.getText());
				} else if (event == XmlPullParser.END_TAG) {
					if (name != null && parser.getDepth() == propertiesDepth + 1) {
						// An END_TAG reports the depth of its start tag. An empty element gives ""
						// because the text was reset at its start, and a repeated name overwrites
						// the earlier value.
						settings.put(name, text.toString());
						name = null;
					} else if (parser.getDepth() == propertiesDepth) {
						// Leaving m:properties resets the depth, so the later entries of a feed
						// are read as well.
						propertiesDepth = -1;
					}
				}
			}
		} catch (XmlPullParserException e) {
			// not a settings entry
		} catch (IOException e) {
			// not a settings entry
		}
	}
}
