/*
 * Wraps a parsed element whose text value is a URL and whose attributes may carry a template and a
 * type, and resolves that value against a base URL handed in by the creating object. The template
 * methods scan the template with regular expressions for {name} (mandatory) and {name?} (optional)
 * placeholders. getUrlFromTemplate builds on them: it substitutes URL-encoded values, rejects
 * leftover mandatory placeholders and strips leftover optional ones. The base URL lives outside
 * the parsed data, so write and read persist it as one extra line after the parent's state.
 */
package com.sap.mobile.lib.parser;

import com.sap.mobile.lib.persistence.PersistenceException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class represents a URL e.g. href attribute of an OData document.
 *
 */
public class ODataURL
    extends ParserDocument
    implements IODataURL
{

    private static final long serialVersionUID = -2546156721880780858L;

    /**
     * Not filled by parsing; stays null until setBaseUrl is called or read restores it.
     */
    protected String baseUrl;

    public ODataURL()
    {
        super("Url");
    }

    /**
     * Builds the element straight from a flat route/value encoding such as the one ParserHandler
     * produces.
     */
    protected ODataURL(final int[] routes, final String[] values)
    {
        super(routes, values);
    }

    public ODataURL(final ParserDocument parserDocument)
    {
        super(parserDocument);
    }

    @Override
    public String getTemplate () {
        return this.getAttribute("template");
    }

    @Override
    public String getType () {
        return this.getAttribute("type");
    }

    @Override
    public String getUrl () {
        final String url = this.getValue();
        // The raw text value and baseUrl are both passed to the shared resolveUrl helper rather
        // than returning the value as stored.
        return ParserDocument.resolveUrl(this.baseUrl, url);
    }

    protected void setBaseUrl (final String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Returns a list of all template parameters
     *
     */
    @Override
    public List<String> getTemplateParameters () {
        final String template = this.getTemplate();
        final List<String> resultList = new ArrayList<String>();
        if (template != null) {
            // Matches {name} and {name?}, where name is one or more word characters, so braces
            // around other characters such as hyphens are not treated as placeholders.
            final Pattern p = Pattern.compile("\\{\\w+\\??\\}");
            final Matcher m = p.matcher(template);
            boolean found = m.find();

            while (found) {
                final char[] result = m.group().toCharArray();

                //Check for optional parameter
                final int strLength;
                int resLen = result.length;
                // Trace: "{id?}" is 5 chars with '?' at index 3, so strLength is 2 and copying
                // from index 1 yields "id"; "{id}" is 4 chars, strLength is again 2, same result.
                // The shortest match "{a}" still leaves a length of 1.
                if (result[resLen-2] == '?') {
                    strLength = resLen-3;
                } else {
                    strLength = resLen-2;
                }

                //remove template parenthesis
                resultList.add(new String(result, 1, strLength));

                found = m.find();
            }
        }
        return resultList;
    }

    /**
     * Returns a list of all mandatory template parameters
     */
    @Override
    public List<String> getMandatoryTemplateParameters(){
        return this.getMandatoryTemplateParameters(this.getTemplate());
    }

    /**
     * Unlike getTemplateParameters, entries keep their braces, e.g. "{id}", which is the exact
     * text getUrlFromTemplate tests for.
     */
    protected List<String> getMandatoryTemplateParameters(final String template){
        final List<String> resultList = new ArrayList<String>();
        if (template != null) {
            // The closing brace must follow the name directly, so optional "{id?}" placeholders
            // never match here.
            final Pattern p = Pattern.compile("\\{\\w+\\}");
            final Matcher m = p.matcher(template);
            boolean found = m.find();

            while(found){
                resultList.add(m.group());
                found = m.find();
            }
        }
        return resultList;
    }

    /**
     * Returns a list of all optional template parameters
     */
    @Override
    public List<String> getOptionalTemplateParameters(){
        return this.getOptionalTemplateParameters(this.getTemplate());
    }

    protected List<String> getOptionalTemplateParameters(final String template){
        final List<String> resultList = new ArrayList<String>();
        if (template != null) {
            // Only placeholders whose name is followed by '?' match; entries keep their braces so
            // getUrlFromTemplate can remove them verbatim.
            final Pattern p = Pattern.compile("\\{\\w+\\?\\}");
            final Matcher m = p.matcher(template);
            boolean found = m.find();

            while(found){
                resultList.add(m.group());
                found = m.find();
            }
        }
        return resultList;
    }

    /**
     * Returns a URL from the template.
     *
     * @param parameters
     *            Map with parameter informations for the template. Keys should be the name of the
     *            parameter without enclosing literal braces.
     */
    @Override
    public String getUrlFromTemplate (final Map<String, String> parameters) {
        String template = this.getTemplate();
        if (template == null) {
            // Without a template there is nothing to fill and null is returned; the parameters map
            // is not checked in that case.
            template = null;
        } else {
            if (parameters == null) {
                throw new IllegalArgumentException("Argument 'parameter' must not be null");
            }

            final Iterator<Map.Entry<String, String>> iterator = parameters.entrySet().iterator();

            while (iterator.hasNext()) {
                final Map.Entry<String, String> parameter = iterator.next();
                final String value = parameter.getValue();
                // Each key replaces every occurrence of both its mandatory and optional form; a
                // null value is skipped, leaving the placeholder for the checks below.
                if (value != null) {
                    // The single-argument URLEncoder.encode uses the platform default charset and
                    // turns spaces into '+'.
                    final String encodedValue = URLEncoder.encode(value);
                    template = template.replace("{" + parameter.getKey() + "}", encodedValue);
                    template = template.replace("{" + parameter.getKey() + "?}", encodedValue);
                }
            }

            //Iterate through remaining parameters and check if they are mandatory
            if(this.getMandatoryTemplateParameters(template).isEmpty() == false){
                throw new IllegalArgumentException("Mandatory parameters missing; Check mandatory parameters before using this method.");
            }else{
                //replace remaining optional parameters
                final List<String> remainingOptionalParameters= this.getOptionalTemplateParameters(template);
                final Iterator<String> optionalIterator = remainingOptionalParameters.iterator();
                while (optionalIterator.hasNext()) {
                    final String parameterName = optionalIterator.next();
                    // Example: "Orders({id})?top={n?}" with id=5 and no n becomes
                    // "Orders(5)?top="; only the placeholder is removed, surrounding text stays.
                    template = template.replace(parameterName, "");
                }
            }
        }

        return template;
    }


    @Override
    public void write (final BufferedWriter writer) throws PersistenceException {
        // The base URL is written after the parent's data and read back in the same order; both
        // methods must stay in step. A null base URL is written as an empty line, which resolveUrl
        // treats alike.
        super.write(writer);
        try {
            writer.write(this.baseUrl == null ? "" : this.baseUrl);
            writer.newLine();
        } catch (final IOException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public void read (final BufferedReader reader) throws PersistenceException {
        // Must mirror write: parent state first, then exactly one line for the base URL. readLine
        // returns null at end of stream, and a base URL that was null when written comes back as
        // an empty string.
        super.read(reader);
        try {
            this.baseUrl = reader.readLine();
        } catch (final IOException e) {
            throw new PersistenceException(e);
        }

    }

}
