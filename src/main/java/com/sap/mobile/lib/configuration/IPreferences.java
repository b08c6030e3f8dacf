package com.sap.mobile.lib.configuration;

import android.content.Context;

import java.util.Map;

/**
 * <p>
 * IPreferences stores and retrieves all configuration options that are supported by the API, by
 * providing an implementation of this interface. These options have been predefined and must exist
 * because they are checked in all classes.
 * <p>
 * To store a configuration value, use one of the set<i>Type</i> methods, to retrieve it use one of
 * the the get<i>Type</i> methods. The key used in all these methods is available as a constant in
 * the IPreference interface.
 * <p>
 * By calling the {@link #registerPreferenceChangeListener(String, IPreferenceChangeListener)}
 * method, it is possible to register a class that receives notifications when an option changes.
 */
public interface IPreferences {
    /**
     * <p>
     * BUSINESSTRANSACTION_ENABLED <br/>
     * <p>
     * Stores the information about the state of business transaction.
     */
    String BUSINESSTRANSACTION_ENABLED = "BUSINESSTRANSACTION_ENABLED";

    /**
     * <p>
     * SAPPASSPORT_ENABLED <br/>
     * <p>
     * Stores a Boolean that allows the developer to indicate whether SAP passport info must be added to
     * the HTTP header.
     */
    String SAPPASSPORT_ENABLED = "SAPPASSPORT_ENABLED";

    /**
     * <p>
     * LOG_LEVEL <br/>
     * defines at which level logging should happen
     */
    String LOG_LEVEL = "LOG_LEVEL";

    /**
     * <p>
     * PERSISTENCE_SECUREMODE <br/>
     * 'true' if the Persistence Data Manager works in secure mode. In secure mode AES encryption of
     * the files is used for the content provided to the Persistence Data Manager, which is then
     * written to files.
     */
    String PERSISTENCE_SECUREMODE = "PERSISTENCE_SECUREMODE";

    /**
     * <p>
     * PERSISTENCE_BYTE_BUFFER_SIZE <br/>
     * The size of the byte buffer used read and write files to the filesystem (in bytes).
     */
    String PERSISTENCE_BYTE_BUFFER_SIZE = "PERSISTENCE_BYTE_BUFFER_SIZE";

    /**
     * <p>
     * PERSISTENCE_CIPHER_TRANSFORMATION <br/>
     * (String) Transform string passed to the Cipher class to transform input text into encrypted
     * text and back.
     */
    String PERSISTENCE_CIPHER_TRANSFORMATION = "PERSISTENCE_CIPHER_TRANSFORMATION";

    /**
     * <p>
     * CACHE_CAPACITY <br/>
     * defines the size of the cache data already parsed and ready for consumption. It defines the
     * size of every single cache, not the global size, which is 2-3 times bigger than this value.
     */
    String CACHE_CAPACITY = "CACHE_CAPACITY";

    /**
     * <p>
     * CACHE_PARSER_SEARCH_ATTRIBUTE <br/>
     * (boolean) If <code>true</code>, the API converts the 'sap:' attributes on properties and
     * entity sets into custom HTTP header properties.
     */
    String CACHE_PARSER_SEARCH_ATTRIBUTE = "CACHE_PARSER_SEARCH_ATTRIBUTE";

    /**
     * <p>
     * CACHE_SEARCH_ATTRIBUTE_XMLNS <br/>
     * (String)The URI which contains the namespace prefix of the search attribute. The default is
     * <code>sap</code>.
     */
    String CACHE_SEARCH_ATTRIBUTE_XMLNS = "CACHE_SEARCH_ATTRIBUTE_XMLNS";

    /**
     * <p>
     * CACHE_MAX_SEARCH_RESULTS <br/>
     * (int) Defines the maximum number of search results displayed in autocomplete.
     */
    String CACHE_MAX_SEARCH_RESULTS = "CACHE_MAX_SEARCH_RESULTS";

    /**
     * <p>
     * PARSER_FOLDER_PATH <br/>
     * Defines the folder path where the parser processes the files that are consumed.
     */
    String PARSER_FOLDER_PATH = "PARSER_FOLDER_PATH";

    /**
     * <p>
     * PERSISTENCE_FOLDER_PATH <br/>
     * (String)Folder path under the files directory for Persistence Data Manager files.
     */
    String PERSISTENCE_FOLDER_PATH = "PERSISTENCE_FOLDER_PATH";

    /**
     * <p>
     * SAP_APPLICATIONID_HEADER_VALUE <br/>
     * Stores the business application ID to be registered on the cloud.
     */
    String SAP_APPLICATIONID_HEADER_VALUE = "SAP_APPLICATIONID_HEADER_VALUE";

    /**
     * <p>
     * CONNECTIVITY_CONNTIMEOUT <br/>
     * (between connection and request)
     */
    String CONNECTIVITY_CONNTIMEOUT = "CONNECTIVITY_CONNECTION_TIMEOUT";

    /**
     * <p>
     * CONNECTIVITY_SCONNTIMEOUT <br/>
     * (setSoTimeout) the socket connection timeout (CONNECTIVITY)
     */
    String CONNECTIVITY_SCONNTIMEOUT = "CONNECTIVITY_SOCKET_CONNECTION_TIMEOUT";

    /**
     * <p>
     * CONNECTIVITY_HANDLER_CLASS_NAME <br/>
     * the class name for http connectivity
     */
    String CONNECTIVITY_HANDLER_CLASS_NAME = "CONNECTIVITY_HANDLER_CLASS_NAME";

    /**
     * <p>
     * CONNECTIVITY_HTTPS_PORT <br/>
     * (CONNECTIVITY) only used if bypass proxy is true
     */
    String CONNECTIVITY_HTTPS_PORT = "CONNECTIVITY_HTTPS_PORT";

    /**
     *
     * <p>
     * CONNECTIVITY_HTTP_PORT <br/>
     * (CONNECTIVITY) not used if bypass proxy is true
     */
    String CONNECTIVITY_HTTP_PORT = "CONNECTIVITY_HTTP_PORT";

    /**
     * <p>
     * CONNECTIVITY_PROXY_PORT <br/>
     * (CONNECTIVITY) not used if bypass proxy is true
     */
    String CONNECTIVITY_PROXY_PORT = "CONNECTIVITY_PROXY_PORT";

    /**
     *
     * <p>
     * CONNECTIVITY_PROXY_HOST <br/>
     * not used if bypass proxy is true
     */
    String CONNECTIVITY_PROXY_HOST = "CONNECTIVITY_PROXY_HOST";

    /**
     *
     * <p>
     * BYPASS_PROXY <br/>
     * (boolean) Indicates whether network connectivity should bypass the proxy
     */
    String BYPASS_PROXY = "BYPASS_PROXY";

    /**
     * <p>
     * resets a preference, removing the entry from the preference file
     *
     * @param key
     */
    void resetPreference(String key);

    /**
     * @param key - key for the Boolean preference
     * @return the Boolean preference having the given key
     */
    Boolean getBooleanPreference(String key) throws PreferencesException;

    /**
     * @param key - key for the float preference
     * @return the float preference having the given key
     */
    Float getFloatPreference(String key) throws PreferencesException;

    /**
     * @param key - key for the integer preference
     * @return the integer preference having the given key
     * @throws PreferencesException
     */
    Integer getIntPreference(String key) throws PreferencesException;

    /**
     * @param key - key for the long preference
     * @return the long preference having the given key
     */
    Long getLongPreference(String key) throws PreferencesException;

    /**
     * @param key - key for the string preference
     * @return the string preference having the given key
     */
    String getStringPreference(String key) throws PreferencesException;

    /**
     * @return - All the preferences
     * @throws PreferencesException
     */
    Map<String, ?> getAllPreferences() throws PreferencesException;

    /**
     * @param key - key for the preference to save
     * @param value - value for the preference to save
     */
    void setBooleanPreference(String key, boolean value) throws PreferencesException;

    /**
     * @param key - key for the preference to save
     * @param value - value for the preference to save
     */
    void setFloatPreference(String key, float value) throws PreferencesException;

    /**
     * @param key - key for the preference to save
     * @param value - value for the preference to save
     */
    void setLongPreference(String key, long value) throws PreferencesException;

    /**
     * @param key - key for the preference to save
     * @param value - value for the preference to save
     */
    void setIntPreference(String key, int value) throws PreferencesException;

    /**
     * @param key - key for the preference
     * @param value - value for the preference
     */
    void setStringPreference(String key, String value) throws PreferencesException;

    /**
     * Register a listener for a specific preference
     *
     * @param key - key for the preference
     * @param listener - listener to register
     */
    void registerPreferenceChangeListener(String key, IPreferenceChangeListener listener);

    /**
     * unregister preferences change listener registered to a specific key
     * @param key - key for the preference
     * @param listener - listener to unregister
     */
    void unRegisterPreferenceChangeListener(String key, IPreferenceChangeListener listener);

    /**
     * Checks if an entry for the given key exists in the preferences
     *
     * @param key - key for the preference
     * @return true if entry exists
     */
    boolean containsPreference(String key);

    /**
     * Removes the key-value pair
     *
     * @param key - key for the preference
     */
    void removePreference(String key) throws PreferencesException;

    /**
     * @return context
     */
    Context getContext();
}
