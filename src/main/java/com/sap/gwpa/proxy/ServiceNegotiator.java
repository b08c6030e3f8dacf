/*
 * Finds the best-matching version of a technical service through a catalog service. The
 * constructor builds the catalog URL from the protocol, host and port of a given URL plus an
 * endpoint path. Callers then set the technical service name and version range, get the
 * BestMatchingService query from getBestMatchingServiceQuery and send it themselves. They pass the
 * XML response to parseBestMatchingServiceResult, which stores the service URL and version it
 * reads for the getters. Both versions start at 0, so the maximum must be set before a query can
 * be built.
 */
package com.sap.gwpa.proxy;

import android.util.Log;

import com.sap.mobile.lib.supportability.Logger;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ServiceNegotiator {

    private static final String TAG = "Service Negotiator";

    /**
     * Set only by a successful parseBestMatchingServiceResult and null until then; the URL always
     * ends with a slash.
     */
    private String bestMatchingServiceUrl;
    private String bestMatchingServiceVersion;
    private String technicalServiceName;
    /**
     * Sent as TechnicalServiceVersionMin and TechnicalServiceVersionMax, and checked by
     * validateServiceNegotiationParams before any query is built.
     */
    private int technicalServiceVersionMin;
    private int technicalServiceVersionMax;
    /**
     * Catalog base URL, built once in the constructor and always ending in a slash.
     */
    private String catalogServiceUrl;

    private Logger logger;

    public String getBestMatchingServiceUrl() {
        return bestMatchingServiceUrl;
    }

    public String getBestMatchingServiceVersion() {
        return bestMatchingServiceVersion;
    }

    public String getTechnicalServiceName() {
        return technicalServiceName;
    }

    public void setTechnicalServiceName(String technicalServiceName) {
        this.technicalServiceName = technicalServiceName;
    }

    public int getTechnicalServiceVersionMin() {
        return technicalServiceVersionMin;
    }

    public void setTechnicalServiceVersionMin(int technicalServiceVersionMin) {
        this.technicalServiceVersionMin = technicalServiceVersionMin;
    }

    public int getTechnicalServiceVersionMax() {
        return technicalServiceVersionMax;
    }

    public void setTechnicalServiceVersionMax(int technicalServiceVersionMax) {
        this.technicalServiceVersionMax = technicalServiceVersionMax;
    }

    /**
     * Throws MalformedURLException when serviceUrl cannot be parsed as a URL.
     */
    public ServiceNegotiator (String serviceUrl, String serviceEndpointName) throws MalformedURLException, UnsupportedEncodingException {
        initLogger();
        
        catalogServiceUrl = getCatalogServiceUrl(serviceUrl, serviceEndpointName);
        technicalServiceVersionMin = 0;
        technicalServiceVersionMax = 0;
    }

    public ODataQuery getBestMatchingServiceQuery() throws MalformedURLException {
        if (validateServiceNegotiationParams()) {
            String serviceName = String.format("TechnicalServiceName='%s'", technicalServiceName);
            String versionMin = String.format("TechnicalServiceVersionMin=%d", technicalServiceVersionMin);
            String versionMax = String.format("TechnicalServiceVersionMax=%d", technicalServiceVersionMax);

            return new ODataQuery(String.format("%sBestMatchingService?%s&%s&%s",
                    catalogServiceUrl, serviceName, versionMin, versionMax));
        }

        return null;
    }

    /**
     * Returns true only when both a ServiceUrl text and a TechnicalServiceVersion text were found;
     * otherwise the earlier results stay unchanged.
     */
    public boolean parseBestMatchingServiceResult (String bestMatchingServiceResult) {
        if (bestMatchingServiceResult == null || bestMatchingServiceResult.length() == 0) {
            logger.e(TAG, "Invalid result data");
            return false;
        }
        
    	String tmpTechnicalServiceVersion = null;
		String tmpServiceUrl = null;

        /* XML parsing mode */
         try {
             XmlPullParserFactory pullparserfactory = XmlPullParserFactory.newInstance();
             XmlPullParser xmlPullParser = pullparserfactory.newPullParser();

             xmlPullParser.setInput(new StringReader(bestMatchingServiceResult));
			
             int eventType = xmlPullParser.getEventType();
             while (eventType != XmlPullParser.END_DOCUMENT){
                 if(eventType == XmlPullParser.START_TAG) {
                     String tagName = xmlPullParser.getName();
                     // Matches both the d:-prefixed and the unprefixed element names, ignoring
                     // case; a later occurrence overwrites an earlier one.
                     if (tagName.equalsIgnoreCase("d:TechnicalServiceVersion") || tagName.equalsIgnoreCase("TechnicalServiceVersion")) {
                         // next() moves onto the element's text; an empty element gives END_TAG
                         // and leaves the value unset.
                         if (xmlPullParser.next() == XmlPullParser.TEXT) {
                        	 tmpTechnicalServiceVersion = xmlPullParser.getText();
                         }
                     } else if (tagName.equalsIgnoreCase("d:ServiceUrl") || tagName.equalsIgnoreCase("ServiceUrl")) {
                         if (xmlPullParser.next() == XmlPullParser.TEXT) {
                        	 tmpServiceUrl = xmlPullParser.getText();
                         }
                     }
                 }
                 eventType = xmlPullParser.next();
             }
         } catch (XmlPullParserException e) {
             // Parse errors are only logged; values read before the error still count if both were
             // found.
             logger.e(TAG, "Failed to parse BestMatchingService response: " + e.getLocalizedMessage());
         } catch (IOException e) {
             logger.e(TAG, "Failed to parse BestMatchingService response: " + e.getLocalizedMessage());
         }
         if(tmpServiceUrl != null && tmpTechnicalServiceVersion != null) {
        	bestMatchingServiceUrl = getValidUrl(tmpServiceUrl);
        	bestMatchingServiceVersion = tmpTechnicalServiceVersion; 
        	
            logger.i(TAG, String.format("BestMatchingService Result URL: %s Version: %s",
                    bestMatchingServiceUrl, bestMatchingServiceVersion));
            return true;
        } else {
            return false;
        }
    }

    /*
     *  Verify that all required parameters are provided.
     *  An unspecified min service version value defaults to 0.
     *  An unspecified max service version value defaults to 0.
     */
    private boolean validateServiceNegotiationParams () {
        if (catalogServiceUrl == null || catalogServiceUrl.length() == 0) {
            logger.e(TAG, "Invalid or missing catalog service URL");
            return false;
        }

        if (technicalServiceName == null || technicalServiceName.length() == 0) {
            logger.e(TAG, "Invalid or missing technical service name");
            return false;
        }

        // Max defaults to 0, so it must be set to at least 1; min may stay 0 but must not exceed
        // max.
        if (technicalServiceVersionMax < 1) {
            logger.e(TAG, "Invalid max service version value");
            return false;
        }

        if (technicalServiceVersionMin < 0) {
            logger.e(TAG, "Invalid min service version value");
            return false;
        }

        if (technicalServiceVersionMax < technicalServiceVersionMin) {
            logger.e(TAG, "Invalid service version values");
            return false;
        }

        return true;
    }

    private String getValidUrl(String serviceUrl) {
        if(!serviceUrl.endsWith("/")){
            serviceUrl = String.format("%s/", serviceUrl);
        }
        return serviceUrl;
    }

    private String getCatalogServiceUrl(String serviceUrl, String serviceEndpointName) throws MalformedURLException, UnsupportedEncodingException {
        URL parsedURL = new URL(serviceUrl);
        String protocol = parsedURL.getProtocol();
        String host = parsedURL.getHost();
        // getPort() returns -1 when the URL has no explicit port
        String port = parsedURL.getPort() == -1 ? "" : "" + parsedURL.getPort();
        if (port.length() == 0) {
            return getValidUrl(String.format("%s://%s%s", protocol, host, serviceEndpointName));
        } else {
            return getValidUrl(String.format("%s://%s:%s%s", protocol, host, port, serviceEndpointName));
        }
    }

    private void initLogger(){
        logger = new Logger();
        // enable logging to Android logcat
        logger.logToAndroid(true);
        // you can set the desired minimal log level, for example switch to log release messages
        logger.setLogLevel(Log.INFO);
    }
}
