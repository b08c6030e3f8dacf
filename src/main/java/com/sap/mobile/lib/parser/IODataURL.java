package com.sap.mobile.lib.parser;

import java.util.List;
import java.util.Map;

/**
 * Interface representing a URL element, e.g. the URL template of an open search description.
 *
 */
public interface IODataURL extends IParserDocument {

    /**
     * @return the template attribute, or null
     */
    public String getTemplate();

    /**
     * @return the type attribute, or null
     */
    public String getType();

    /**
     * @return the URL, resolved against the base URL of the owning document
     */
    public String getUrl();

    /**
     * @return the names of all template parameters, without braces and optional marker
     */
    public List<String> getTemplateParameters();

    /**
     * @return the mandatory template parameters, e.g. "{searchTerms}"
     */
    public List<String> getMandatoryTemplateParameters();

    /**
     * @return the optional template parameters, e.g. "{count?}"
     */
    public List<String> getOptionalTemplateParameters();

    /**
     * Fills the template with the given parameter values.
     *
     * @param parameters parameter name (without braces) =&gt; value
     * @return the URL, or null if there is no template
     */
    public String getUrlFromTemplate(Map<String, String> parameters);

}
