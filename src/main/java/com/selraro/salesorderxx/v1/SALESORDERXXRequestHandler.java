/*
 * Singleton Android client for a sales-order OData service with header and item entity sets. It
 * logs in, can negotiate the service URL, and then loads, creates, updates and deletes entries,
 * either directly or queued in a batch. A login builds an authenticator, settles
 * serviceDocumentURL, fetches the service document and metadata, and rebuilds the service proxy
 * from them. Each request carries a request ID name. When the connectivity helper calls onSuccess
 * or onError, that name picks a completion handler, which parses the body and notifies the
 * listeners registered for that ID. To batch calls, call startBatch, queue the calls, then send
 * them with executeBatch.
 */
package com.selraro.salesorderxx.v1;

import android.content.Context;

import com.selraro.salesorderxx.v1.entitytypes.SOHeader;
import com.selraro.salesorderxx.v1.entitytypes.SOItem;
import com.selraro.salesorderxx.v1.helpers.ISALESORDERXXRequestHandlerListener;
import com.selraro.salesorderxx.v1.helpers.ListenerWrapper;
import com.selraro.salesorderxx.v1.helpers.SALESORDERXXRequestID;
import com.sap.gwpa.proxy.ODataQuery;
import com.sap.gwpa.proxy.RequestStatus;
import com.sap.gwpa.proxy.ServiceInitializationException;
import com.sap.gwpa.proxy.ServiceNegotiator;
import com.sap.gwpa.proxy.connectivity.ActionHelperDelegateImpl;
import com.sap.gwpa.proxy.connectivity.ConnectivitySettings;
import com.sap.gwpa.proxy.connectivity.ContentTypeHelperDelegateImpl;
import com.sap.gwpa.proxy.connectivity.CredentialsData;
import com.sap.gwpa.proxy.connectivity.CsrfConnectivityHelperDelegateImpl;
import com.sap.gwpa.proxy.connectivity.DataVaultHelper;
import com.sap.gwpa.proxy.connectivity.JsonHelperDelegateImpl;
import com.sap.gwpa.proxy.connectivity.ProxyData;
import com.sap.gwpa.proxy.connectivity.SDMConnectivityHelper;
import com.sap.gwpa.proxy.connectivity.SDMResponseWrapper;
import com.sap.gwpa.proxy.connectivity.SUPHelper;
import com.sap.gwpa.proxy.connectivity.SUPHelperException;
import com.sap.gwpa.proxy.connectivity.authenticators.AuthenticatingException;
import com.sap.gwpa.proxy.connectivity.authenticators.FormBasedSAMLAuthenticator;
import com.sap.gwpa.proxy.connectivity.authenticators.IAuthenticator;
import com.sap.gwpa.proxy.connectivity.authenticators.PortalAuthenticator;
import com.sap.gwpa.proxy.connectivity.authenticators.UsernamePasswordAuthenticator;
import com.sap.mobile.lib.configuration.PreferencesException;
import com.sap.mobile.lib.parser.IODataServiceDocument;
import com.sap.mobile.lib.parser.ParserException;
import com.sap.mobile.lib.request.ConnectivityException;
import com.sap.mobile.lib.request.INetListener;
import com.sap.mobile.lib.request.IRequest;
import com.sap.mobile.lib.request.IRequestStateElement;
import com.sap.mobile.lib.request.IResponse;
import com.sap.mobile.lib.request.RequestStateElement;
import com.sap.mobile.lib.request.ResponseImpl;
import com.sap.mobile.lib.supportability.ILogger;
import com.sap.mobile.lib.supportability.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements INetListener, so the connectivity helper reports every asynchronous response to
 * onSuccess or onError on this one instance. All state lives in instance fields except context.
 * Context is static so it can be stored before the instance is built.
 */
public class SALESORDERXXRequestHandler implements INetListener {

	/**
	 * Name of the request header that onSuccess and onError read to learn which operation a
	 * response belongs to. Its value is a request ID name or BATCH.
	 */
	private static final String GWPA_ACTION = "gwpa-action";

	/**
	 * Header holding the batch ID of a completed batch request. batchCompleted reads it and passes
	 * it unchanged to listeners.
	 */
	private static final String GWPA_BATCH_ACTION = "gwpa-batch-action";
	
	/**
	 * When true, create and update payloads are sent as JSON, server error bodies are parsed as
	 * JSON, and the JSON header delegate is registered after a successful login. When false, Atom
	 * XML is used.
	 */
	private boolean useJson;
	
	/**
	 * One delegate instance, added and removed whenever JSON headers are switched on or off.
	 */
	private JsonHelperDelegateImpl jsonHeadersDelegate;
	/**
	 * The CSRF delegate currently registered, or null when the base URL has no "odata". It is
	 * unregistered before any replacement is built.
	 */
	private CsrfConnectivityHelperDelegateImpl csrfDelegate;
	/**
	 * Keeps addJsonHeaders from registering jsonHeadersDelegate twice. removeJsonHeaders resets
	 * it.
	 */
	private boolean isJsonHelperDelegateWasAdded;
	
    /**
     * Builds queries and parses entries. It is first created from the context alone, then rebuilt
     * from server data after a login that does not use local metadata.
     */
    private SALESORDERXXService service;
    /**
     * Shared by every request: it holds the credentials, the SAP client, the registered delegates
     * and the open batch, if any.
     */
    private SDMConnectivityHelper connectivityHelper;

    /**
     * When true, login only authenticates against the service document URL. It keeps the proxy
     * built from local data and skips negotiation and the metadata request.
     */
    private boolean useLocalMetadata;
    /**
     * Reset at the start of each login attempt and set only at its successful end. setUseJson
     * reads it to decide whether JSON headers can be added at once.
     */
    private boolean isLoginSucceeded;
    /**
     * Starts true and becomes false after one successful negotiation. Later logins then reuse the
     * negotiated serviceDocumentURL without querying the catalog again.
     */
    private boolean useServiceNegotiation;

    /**
     * Built anew by each negotiation from serviceDocumentURL. It supplies the catalog query, and
     * the best matching URL is read back from it.
     */
    private ServiceNegotiator serviceNegotiator;
    /**
     * Set during each login. logout needs it and throws when no login has ever built one.
     */
    private IAuthenticator authenticator;

    /**
     * URL used for the login, service document and metadata requests. It starts as the proxy's
     * base URL and is replaced by the SUP endpoint or by the negotiated service URL.
     */
    private String serviceDocumentURL;
    /**
     * One wrapper per register call, in registration order. Every notification walks this list on
     * the calling thread.
     */
    private List<ListenerWrapper> listenerWrappers;
    /**
     * Holds the entity passed to a relation load, create, update or delete, keyed by request ID.
     * Only one entity per ID is kept, so a second call with the same ID replaces the first entity.
     */
    private Map<SALESORDERXXRequestID, Object> requestsIdentifierMap;
    private int[] certid;
    private ProxyData proxyData;
    /**
     * Client value given to each new authenticator at login. setSAPClient also pushes it to the
     * connectivity helper.
     */
    private String SAPClient;
    /**
     * Static so getInstance can store it before the holder class builds the singleton. Only the
     * first non-null Context passed in is kept.
     */
    private static Context context;

    private ILogger logger;
    private static final String TAG = "SALESORDERXXRequestHandler";
    /**
     * Action name that marks a whole batch request. onSuccess and onError compare the gwpa-action
     * header against it, ignoring case.
     */
    private static final String BATCH = "batch";

    /**
     * Runs once, from the holder class, after getInstance has stored the static context. JSON
     * starts off, negotiation on and local metadata off; the setters change them. If the proxy or
     * the connectivity preferences cannot be created, the failure is only logged, and the fields
     * not yet assigned stay null.
     */
    private SALESORDERXXRequestHandler() {
        try {
            useJson = false;
            jsonHeadersDelegate = new JsonHelperDelegateImpl();
            isJsonHelperDelegateWasAdded = false;
            isLoginSucceeded = false;
            useLocalMetadata = false;
            useServiceNegotiation = true;
            logger = new Logger();

            // Creates a new service proxy implementation using only the context.
            service = new SALESORDERXXService(context);

            // Creates a new connectivity helper for the android library and sets the connectivity data.
            connectivityHelper = new SDMConnectivityHelper(context, this.certid, this.proxyData);
            // Turns off automatic redirects for every request sent through this helper, the login
            // requests included.
            connectivityHelper.getParameters().setAutoRedirectEnabled(false);

            // URL to be used in requests. It will be used as default in login phase and then updated if required by negotiation.
            // The value is retrieved from the base url property of the service proxy implementation.
            serviceDocumentURL = service.getBaseUrl();

            // Creates a list for storing the listener wrappers
            listenerWrappers = new ArrayList<ListenerWrapper>();

            // Creates a map for storing the command session identifiers and the related object
            requestsIdentifierMap = new HashMap<SALESORDERXXRequestID, Object>();

            // Registers a delegate for adding the SAP CSRF Token to the HTTP header.
            registerSDMConnectivityHelperDelegate();

        } catch (ExceptionInInitializerError err) {
            // Caught rather than thrown, so getInstance still returns an instance even when the
            // proxy could not be created.
            logger.e(TAG, "Failed to create a service proxy: " + err.getLocalizedMessage());
        } catch (PreferencesException pe) {
            logger.e(TAG, "Failed to create SDMPreferences: " + pe.getLocalizedMessage());
        }
    }

    /**
     * The CSRF delegate is registered only when the base URL contains "odata". It is bound to the
     * current base URL: setServiceDocumentURL registers it again for the new one.
     */
    private void registerSDMConnectivityHelperDelegate() {
        // This function registers delegate to be notified about certain protocol processing events.
        // Normally it is necessary if you need pre-processing for a request or post-processing for a response.
        connectivityHelper.unregisterSDMConnectivityHelperDelegate(csrfDelegate);
        // A plain, case-sensitive substring test on the whole base URL. A URL without "odata" ends
        // up with no CSRF delegate, because the old one was just removed.
        if (service.getBaseUrl().contains("odata")) {
            // The delegate adds the CSRF token to the request header.
            csrfDelegate = new CsrfConnectivityHelperDelegateImpl(service.getBaseUrl());
            connectivityHelper.registerSDMConnectivityHelperDelegate(csrfDelegate);
        }
    }

    /**
     * Later contexts are ignored once one is stored. The holder class is initialized on its first
     * access here, after context has been set, so the constructor sees that context.
     */
    public static SALESORDERXXRequestHandler getInstance(Context givenContext) {
        // Copy the given Context if it is not already set
        if (context == null) {
            context = givenContext;
        }

        // Return the unique instance of the app singleton
        return SALESORDERXXRequestHandlerHolder.requestHandler;
    }

    /**
     * Runs synchronously on the calling thread. It returns true only after the service document,
     * and without local metadata also the metadata, have been fetched. Authentication and URL
     * errors are logged and give false. A missing URL or proxy throws
     * ServiceInitializationException, and SUP endpoint or vault lookup errors throw
     * SUPHelperException. Order matters: the authenticator is built before the SUP endpoint is
     * read, credentials reach the helper only after authentication works, and the proxy is rebuilt
     * only once the metadata is in hand.
     */
    public boolean executeLoginUsernamePassword(String username, String password, String vaultPassword, String vaultSalt) throws ServiceInitializationException, SUPHelperException {
        boolean loginResult = true;
        // Login requests go out without the JSON headers. They are added back only after success,
        // and only if useJson is set.
        removeJsonHeaders();
        // A failed attempt leaves the flag false, even if an earlier login had succeeded.
        isLoginSucceeded = false;

        // First of all, we check if the proxy is correctly initialized
        if (useLocalMetadata && this.service == null) {
            // There was a problem while proxy initialization. We need to throw an initialization exception
            logger.e(TAG, "Error while trying to execute login, the service proxy was null");
            // The proxy is null here only if the constructor failed. With local metadata, nothing
            // later in the login would rebuild it.
            throw new ServiceInitializationException("The service proxy is null");
        }

        // The authenticator is stored in the field as soon as it is built, so logout works after
        // any attempt that gets that far, whether it succeeds or not.
        try {
            // An authenticator is required for performing the login. It will be used by the negotiation process
            authenticator = activateAuthentication(username, password, vaultPassword, vaultSalt);

            // Set the SAPClient value on the activated authenticator if required
            authenticator.setSAPClient(this.SAPClient);

            // In SUP mode, both the URL and the SAP client come from the SUP endpoint and replace
            // what the setters stored. setServiceDocumentURL also re-points the proxy and the CSRF
            // delegate.
            if (ConnectivitySettings.getInstance().isSUPMode()) {
                setURLAndClientWithSUPApplicationEndPoint();
            }

            // The service document URL was not set properly,we throw an initialization exception
            if (this.serviceDocumentURL == null || this.serviceDocumentURL.length() == 0) {
                logger.e(TAG, "Error while trying to execute login, the service document URL was not set properly in the proxy");
                throw new ServiceInitializationException("The service document URL was not set properly");
            }

            if (useLocalMetadata) {
                // If we are in SUP mode the retrieved serviceUrl has a "/" at the end that we need to delete for the login to be executed.
                if (ConnectivitySettings.getInstance().isSUPMode()) {
                    // Always drops the last character, so "a/b/" becomes "a/b". The URL was just
                    // reset from the SUP endpoint above, so the trim applies once per login.
                    this.serviceDocumentURL = this.serviceDocumentURL.substring(0, this.serviceDocumentURL.length() - 1);
                }

            	// A non-null body counts as success. The body is not parsed on this path, because
            	// the proxy keeps its local data.
            	String serviceDocumentData = authenticator.authenticate(new ODataQuery(serviceDocumentURL));
            	if (serviceDocumentData != null) {
                    // Credentials reach the shared connectivity helper only after the
                    // authenticator has accepted them, so later requests use them.
                    setConnectivityCredentials(username, password, vaultPassword, vaultSalt);
                    isLoginSucceeded = true;
                    if (useJson) {
    					addJsonHeaders();
					}
            	} else {
            		loginResult = false;
            	}
            } else {
                String serviceDocumentData;

                // On success, negotiation has already replaced serviceDocumentURL and turned
                // negotiation off for later logins. The service document is then fetched through
                // the connectivity helper, not the authenticator, with the credentials just set.
                if (negotiateServiceVersionAndUpdateServiceDocumentUrl(authenticator)) {
                    logger.i(TAG, "Service negotiation succeeded.");

                    // The service URL has changed, so we need to set the connectivity credentials
                    setConnectivityCredentials(username, password, vaultPassword, vaultSalt);

                    // Negotiation succeeded, executing Login on the negotiated serviceUrl.
                    serviceDocumentData = executeServiceDocumentRequest();
                } else {
                    // If we are in SUP mode the retrieved serviceUrl has a "/" at the end that we need to delete for the login to be executed.
                    if (ConnectivitySettings.getInstance().isSUPMode()) {
                        // Same one-character trim as on the local-metadata path. Negotiation
                        // failed or was skipped here, so the URL is still the one set before
                        // negotiation.
                        this.serviceDocumentURL = this.serviceDocumentURL.substring(0, this.serviceDocumentURL.length() - 1);
                    }

                    // Negotiation did not succeed or was skipped, executing Login on the default serviceUrl.
                    serviceDocumentData = authenticator.authenticate(new ODataQuery(serviceDocumentURL));
                    if (serviceDocumentData != null) {
                        setConnectivityCredentials(username, password, vaultPassword, vaultSalt);
                    }
                }

                if (serviceDocumentData != null) {
                    // In case of success, the connectivity helper is updated and the metadata is requested
                    String serviceMetadataData = executeServiceMetadataRequest();

                    // A null metadata body ends the login with false even though authentication
                    // worked. In that case the proxy is not replaced.
                    if (serviceMetadataData != null) {
                        // In case of success, we create the proxy using the data retrieved from the server.
                        // In this case, a proxy constructor with parameters is used.
                        service = new SALESORDERXXService(context, serviceDocumentData, serviceMetadataData);
                        // The proxy is updated with the correct service url
                        service.setUrl(serviceDocumentURL);
                        // Set only after the proxy has been rebuilt from the server's document and
                        // metadata and pointed at serviceDocumentURL, which negotiation or the SUP
                        // trim may have changed.
                        isLoginSucceeded = true;
                        if (useJson) {
        					addJsonHeaders();
    					}
                    } else {
                        loginResult = false;
                    }
                } else {
                    // The login was not successful.
                    loginResult = false;
                }
            }
        } catch (AuthenticatingException ae) {
            // Authentication failures end the attempt with false rather than an exception, and
            // isLoginSucceeded stays false.
            logger.e(TAG, "Failed to perform login: " + ae.getLocalizedMessage());
            loginResult = false;
        } catch (MalformedURLException e) {
            logger.e(TAG, "Failed to perform login: " + e.getLocalizedMessage());
            loginResult = false;
        }
        return loginResult;
    }

    /**
     * Clears the authenticator's stored authentication data and rethrows any failure after logging
     * it. isLoginSucceeded, the JSON delegate and the helper's credentials are left as they are.
     */
    public void logout() throws AuthenticatingException {
        if (authenticator == null) {
            throw new AuthenticatingException("Logout must be called after login.");
        }

        try {
            // Clears the stored authentication data
            authenticator.clearAuthenticationData();
        } catch (AuthenticatingException e) {
            logger.e(TAG, "Error while performing unregistration from SUP or deleting credentials from vault: " + e.getLocalizedMessage());
            throw e;
        }
    }

    /**
     * Asks the catalog service, through the authenticator, for the best matching service named
     * ZSALESORDERXX. Minimum and maximum version are both 1, so only version 1 qualifies. The
     * method returns true only when the response parses to a non-empty URL; that URL then becomes
     * serviceDocumentURL and negotiation is turned off. Every failure is logged and gives false,
     * and the login then falls back to the current URL.
     */
    public boolean negotiateServiceVersionAndUpdateServiceDocumentUrl(IAuthenticator authenticator) {
        boolean negotiated = false;

        if (!useServiceNegotiation) {
            logger.i(TAG, "Skipping service negotiation process.");

            return false;
        }

        // Initializing the ServiceNegotiator object.
        try {
            // The catalog path is resolved against the current serviceDocumentURL. A malformed URL
            // or an encoding failure is only logged here.
            serviceNegotiator = new ServiceNegotiator(serviceDocumentURL, "/sap/opu/odata/IWFND/CATALOGSERVICE/");
        } catch (MalformedURLException e) {
            logger.e(TAG, e.getLocalizedMessage());
        } catch (UnsupportedEncodingException e) {
            logger.e(TAG, e.getLocalizedMessage());
        }

        // Could not initialize the ServiceNegotiator.
        if (serviceNegotiator == null) {
            logger.i(TAG, "ServiceNegotiator was not initialized. Skipping service negotiation process.");

            return false;
        }

        // Setting the technical service name and version to be used by the negotiation process
        serviceNegotiator.setTechnicalServiceName("ZSALESORDERXX");
        serviceNegotiator.setTechnicalServiceVersionMax(1);
        serviceNegotiator.setTechnicalServiceVersionMin(1);
        String negotiationResponse = null;

        try {
            // A failure here is only logged. The response stays null, so the method ends by
            // returning false.
            negotiationResponse = executeServiceNegotiationRequest(authenticator);
        } catch (MalformedURLException e) {
            logger.e(TAG, "Failed to execute service negotiation: " + e.getLocalizedMessage());
        } catch (AuthenticatingException e) {
            logger.e(TAG, "Failed to execute service negotiation: " + e.getLocalizedMessage());
        }

        // If the method returns successfully, update the serviceDocumentURL and return true;
        if ((negotiationResponse != null) && (negotiationResponse.length() != 0)) {
            // Parsing the server remarks and identifying the business service to be used
            if (serviceNegotiator.parseBestMatchingServiceResult(negotiationResponse)) {
                String bestMatchingServiceUrl = serviceNegotiator.getBestMatchingServiceUrl();
                // A parse that succeeds but yields no URL still counts as failure, so
                // serviceDocumentURL is never set to an empty value here.
                if ((bestMatchingServiceUrl == null) || (bestMatchingServiceUrl.length() == 0)) {
                    return false;
                }

                logger.i(TAG, "Service negotiation process completed successfully. Updating service document URL.");

                // Update the service document URL field with what has been retrieved in the server remarks.
                setServiceDocumentURL(bestMatchingServiceUrl);
                // setServiceDocumentURL above has also re-pointed the proxy and rebuilt the CSRF
                // delegate. Later logins go straight to this URL until
                // setUseServiceNegotiation(true) turns negotiation back on.
                useServiceNegotiation = false;
                negotiated = true;
            }
        }

        return negotiated;
    }

    /**
     * Sends the catalog query through the authenticator, so the negotiation request is
     * authenticated. If the negotiator gives no query, this returns null, which the caller treats
     * as failure.
     */
    private String executeServiceNegotiationRequest(IAuthenticator authenticator) throws MalformedURLException, AuthenticatingException {
        ODataQuery query = serviceNegotiator.getBestMatchingServiceQuery();

        return (query != null) ? authenticator.authenticate(query) : null;
    }

    /**
     * SUP mode always uses username and password. P2P mode picks the authenticator from the
     * configured authentication type. Each authenticator gets the context, the vault password and
     * salt, certid and proxyData, and a new one is built on every login.
     */
    private IAuthenticator activateAuthentication(String username, String password, String vaultPassword, String vaultSalt) throws AuthenticatingException {
        // The authentication to be used depends on the connectivity mode (P2P or SUP)
        IAuthenticator authenticator = null;

        if (ConnectivitySettings.getInstance().isSUPMode()) {
            authenticator = activateUsernamePasswordAuthentication(username, password, vaultPassword, vaultSalt, certid, proxyData);
        } else {
            // For P2P mode this parameter is defined by the application, following the backend configuration:
            // Username / Password authentication (UsernamePasswordAuthenticator)
            // Form based SAML authentication (FormBasedSAMLAuthenticator)
            // Portal based SAML authentication (PortalAuthenticator)
        	switch (ConnectivitySettings.getInstance().getAuthenticationType()) {
			case UsernamePasswordAuthenticationType:
	            authenticator = activateUsernamePasswordAuthentication(username, password, vaultPassword, vaultSalt, certid, proxyData);
				break;
			case PortalAuthenticationType:
	            authenticator = activatePortalAuthentication(username, password, vaultPassword, vaultSalt, certid, proxyData);
				break;
			case FormsBasedSAMLAuthenticationType:
	            authenticator = activateFormBasedSAMLAuthentication(username, password, vaultPassword, vaultSalt, certid, proxyData);
				break;
			// Any type not listed falls back to username and password, the same choice as SUP
			// mode.
			default:
	            authenticator = activateUsernamePasswordAuthentication(username, password, vaultPassword, vaultSalt, certid, proxyData);
				break;
			}
        }

        return authenticator;
    }

    private IAuthenticator activatePortalAuthentication(String username, String password, String vaultPassword, String vaultSalt, int[] certid, ProxyData proxyData) throws AuthenticatingException {
        return new PortalAuthenticator(username, password, context, vaultPassword, vaultSalt, certid, proxyData);
    }

    private IAuthenticator activateUsernamePasswordAuthentication(String username, String password, String vaultPassword, String vaultSalt, int[] certid, ProxyData proxyData) throws AuthenticatingException {
        return new UsernamePasswordAuthenticator(username, password, context, vaultPassword, vaultSalt, certid, proxyData);
    }

    private IAuthenticator activateFormBasedSAMLAuthentication(String username, String password, String vaultPassword, String vaultSalt, int[] certid, ProxyData proxyData) throws AuthenticatingException {
        return new FormBasedSAMLAuthenticator(username, password, context, vaultPassword, vaultSalt, certid, proxyData);
    }

    public boolean isLoginSucceeded() {
        return isLoginSucceeded;
    }

    /**
     * Changes only the flag, without registering or removing any delegate. setUseJson reads it to
     * decide whether JSON headers can be added at once.
     */
    public void setLoginSucceeded(boolean isLoginSucceeded) {
        this.isLoginSucceeded = isLoginSucceeded;
    }
    
    public boolean isUseJson() {
		return useJson;
	}

	/**
	 * Turning JSON on before login only records the choice; the delegate is added when a login
	 * succeeds. Turning it off removes the delegate at once, whatever the login state. Payload
	 * format and error parsing follow the flag from the next request on.
	 */
	public void setUseJson(boolean useJson) {
		// to add json headers we need to change useJson and execute actions
		this.useJson = useJson;
		if (this.useJson && this.isLoginSucceeded) {
			addJsonHeaders();
		} else if (!this.useJson) {
			removeJsonHeaders();
		}
	}
	
	/**
	 * The flag stops repeated calls from registering the same delegate twice, for example a login
	 * followed by setUseJson(true).
	 */
	private void addJsonHeaders() {
		if (!isJsonHelperDelegateWasAdded) {
			connectivityHelper.registerSDMConnectivityHelperDelegate(this.jsonHeadersDelegate);
			isJsonHelperDelegateWasAdded = true;
		}
	}
	
	/**
	 * Unregisters even when nothing was added, and clears the flag so the next add registers
	 * again.
	 */
	private void removeJsonHeaders() {
		connectivityHelper.unregisterSDMConnectivityHelperDelegate(this.jsonHeadersDelegate);
		isJsonHelperDelegateWasAdded = false;
	}

    /**
     * In SUP mode, an empty username or password is replaced by both values from the data vault
     * when credentials are saved there. Otherwise the given values are used as they are. In P2P
     * mode the helper gets null for both.
     */
    private void setConnectivityCredentials(String username, String password, String vaultPassword, String vaultSalt) throws SUPHelperException {
        if (ConnectivitySettings.getInstance().isSUPMode()) {
            if (((username == null) || (username.length() == 0)) || ((password == null) || (password.length() == 0))) {
            	DataVaultHelper dataVaultHelper = DataVaultHelper.getInstance(context);
                // Both values are taken from the vault together, even when only one of them was
                // missing.
                if (dataVaultHelper.isCredentialsSaved(vaultPassword, vaultSalt)) {
                    CredentialsData credentialsData = dataVaultHelper.getUserCredentialsFromDataVault(vaultPassword, vaultSalt);
                    username = credentialsData.getUsername();
                    password = credentialsData.getPassword();
                }
            }

            connectivityHelper.setConnectivityParameters(username, password, true);
        } else {
        	connectivityHelper.setConnectivityParameters(null, null, true);
        }
    }

    /**
     * Reads the application endpoint from SUP and splits it into a service URL and a sap-client
     * value. Example: "h/p?sap-client=001&x=1" gives the URL "h/p" and the parameters
     * "sap-client=001&x=1". These become "001&x=1", which is cut at "&" to "001". When the
     * endpoint has "?" but no sap-client parameter, the client is null.
     */
    private void setURLAndClientWithSUPApplicationEndPoint() throws SUPHelperException {
        String applicationEndpoint = null;

        try {
            // The application endpoint is retrieved using SUP APIs
            applicationEndpoint = SUPHelper.getServiceUrl();
        } catch (SUPHelperException e) {
            logger.e(TAG, "Failed to retrieve application endpoint from SUP. " + e.getLocalizedMessage());

            // Rethrown after logging, so the login ends with SUPHelperException before any request
            // is made.
            throw e;
        }

        // The application endpoint can contain the sap-client parameter in the following format:
        // http://<host>:<port>/<path1>/<path2>?sap-client=001
        // We need to update the serviceDocumentURL property and the connectivityHelper SAPClient in order to execute the login request

        int urlParametersIndex = applicationEndpoint.indexOf("?");
        // There is no parameters on the application endpoint retrieved from SUP.
        if (urlParametersIndex == -1) {
            // With no "?", the whole endpoint is the URL and any SAP client set earlier is
            // cleared.
            setServiceDocumentURL(applicationEndpoint);
            setSAPClient(null);
        } else // The application endpoint retrieved from SUP contains some parameters with the sap-client.
        {
            String serviceUrlValue = applicationEndpoint.substring(0, urlParametersIndex);
            setServiceDocumentURL(serviceUrlValue);

            String parameters = applicationEndpoint.substring(urlParametersIndex + 1, applicationEndpoint.length());
            String sapClient = "sap-client=";
            int sapClientIndex = parameters.indexOf(sapClient);
            String clientValue = null;

            if (sapClientIndex > -1) {
                // Takes everything after "sap-client=", for example "001&x=1" or "001/x".
                clientValue = parameters.substring(sapClientIndex + sapClient.length());

                int indexOfOther = clientValue.indexOf("&");
                if (indexOfOther == -1) {
                    // A "/" is used as the end only when there is no "&", so "001/x" gives "001".
                    indexOfOther = clientValue.indexOf("/");
                }

                if (indexOfOther > -1) {
                    clientValue = clientValue.substring(0, indexOfOther);
                }
            }

            // Stored and pushed to the connectivity helper. A null value, meaning no sap-client
            // parameter, is passed on as null.
            setSAPClient(clientValue);
        }
    }

    /**
     * Built from the current serviceDocumentURL, with or without its trailing "/": "a/ZSRV" and
     * "a/ZSRV/" give "a/ZSRV/$metadata". Returns null on a failed request or any caught exception,
     * and the login treats null as failure.
     */
    private String executeServiceMetadataRequest() {
        // The metadata request is executed on the default serviceDocumentURL
        String serviceMetadataUrl = this.serviceDocumentURL + (this.serviceDocumentURL.endsWith("/") ? "" : "/") + "$metadata";
        String responseString = null;

        try {
            ODataQuery query = new ODataQuery(serviceMetadataUrl);
            // Synchronous, using the credentials and SAP client already set on the helper. A
            // response marked as failed leaves the result null.
            SDMResponseWrapper response = connectivityHelper.executeBasicSyncRequest(query);

            if ((response != null) && (response.getRequestFailed() == false)) {
                IResponse responseData = response.getSdmResponse();
                responseString = EntityUtils.toString(responseData.getEntity(), "UTF-8");
            }
        } catch (MalformedURLException e) {
            logger.e(TAG, "Failed to execute service Metadata request " + e.getLocalizedMessage());
        } catch (ParseException e) {
            logger.e(TAG, "Error while parsing the response " + e.getLocalizedMessage());
        } catch (IOException e) {
            logger.e(TAG, "Failed to convert the response data " + e.getLocalizedMessage());
        }

        return responseString;
    }

    /**
     * Fetches the service document body from serviceDocumentURL synchronously, through the
     * connectivity helper and its current credentials, and decodes it as UTF-8. A failed request
     * or any caught exception gives null, which the login treats as failure.
     */
    private String executeServiceDocumentRequest() {
        String responseString = null;

        try {
            ODataQuery query = new ODataQuery(serviceDocumentURL);
            SDMResponseWrapper response = connectivityHelper.executeBasicSyncRequest(query);

            if ((response != null) && (response.getRequestFailed() == false)) {
                IResponse responseData = response.getSdmResponse();
                responseString = EntityUtils.toString(responseData.getEntity(), "UTF-8");
            }
        } catch (MalformedURLException e) {
            logger.e(TAG, "Failed to execute service document request " + e.getLocalizedMessage());
        } catch (ParseException e) {
            logger.e(TAG, "Error while parsing the response " + e.getLocalizedMessage());
        } catch (IOException e) {
            logger.e(TAG, "Failed to convert the response data " + e.getLocalizedMessage());
        }

        return responseString;
    }

    /**
     * An empty URL is stored but leaves the proxy and the CSRF delegate untouched. Otherwise the
     * proxy is created from the context if it is missing and pointed at the URL. The CSRF delegate
     * is rebuilt after that, because it is chosen from the proxy's base URL.
     */
    public void setServiceDocumentURL(String serviceDocumentURL) {
        this.serviceDocumentURL = serviceDocumentURL;

        if (this.serviceDocumentURL.length() > 0) {
            if (this.service == null) {
                this.service = new SALESORDERXXService(context);
            }

            this.service.setUrl(serviceDocumentURL);
            registerSDMConnectivityHelperDelegate();
        }
    }

    /**
     * Stores the value for the next login's authenticator and applies it to the connectivity
     * helper at once.
     */
    public void setSAPClient(String client) {
        this.SAPClient = client;
        this.connectivityHelper.setSAPClient(client);
    }

    /**
     * Read at each login. When true, the login skips negotiation and the metadata request and
     * keeps the proxy built from local data.
     */
    public void setUseLocalMetadata(boolean useLocalMetadata) {
        this.useLocalMetadata = useLocalMetadata;
    }

    /**
     * Setting true lets the next login negotiate again, even after an earlier success turned
     * negotiation off.
     */
    public void setUseServiceNegotiation(boolean useServiceNegotiation) {
        this.useServiceNegotiation = useServiceNegotiation;
    }

    /**
     * Joins the non-blank names with commas and sets them as the query's expand option. Blank
     * names are dropped; kept names are not trimmed. Example: {"SOItems", "", "X"} builds
     * "SOItems,X,", and the final comma is cut to give "SOItems,X". {""} builds "" and leaves the
     * query without expand. The query is changed in place and also returned.
     */
    private ODataQuery appendExpandStrings(ODataQuery query, String... toExpand) throws UnsupportedEncodingException {
        StringBuffer sb = new StringBuffer();
        for (String navigationToExpand : toExpand) {
            if (navigationToExpand.trim().length() > 0) {
                sb.append(navigationToExpand).append(',');
            }
        }
        String toExpandString = sb.toString();
        int lastIndexOf = toExpandString.lastIndexOf(',');
        // A non-empty string built above always ends with a comma, so this removes that final one.
        if (lastIndexOf > 0) {
            toExpandString = toExpandString.subSequence(0, lastIndexOf).toString();
        }
        if (toExpandString.trim().length() > 0) {
            query.expand(toExpandString);
        }
        return query;
    }

    /**
     * Loads all headers without expansion, because appendExpandStrings drops the single blank
     * name.
     */
    public void loadSOHeaders() {
        loadSOHeaders(new String[] {""});
    }

    /**
     * true expands each header's SOItems navigation; false loads the headers alone.
     */
    public void loadSOHeaders(boolean toExpand) {
        if (toExpand) {
            loadSOHeaders(new String[] {"SOItems"});
        } else {
            loadSOHeaders(new String[] {""});
        }
    }

    /**
     * Queues a retrieve in the open batch or sends it now. Either way, the result arrives later
     * through onSuccess or onError under LOAD_SOHEADERS. Failures while building or sending the
     * query are reported at once to that ID's listeners, with SERVER_ERROR and no entries.
     */
    public void loadSOHeaders(String... toExpand) {
        try {
            ODataQuery query = service.getSOHeadersQuery();
            // A call with an empty array skips expansion entirely.
            if (0 != toExpand.length) {
                appendExpandStrings(query, toExpand);
            }
            // The request is saved inside the batch so it will be executed when the executeBatch method will be called
            if (connectivityHelper.getBatchRequest() != null) {
                // While a batch is open nothing is sent now. The request ID name goes with the
                // queued request so its part of the batch response can be routed later.
                connectivityHelper.addRetrieveRequestToBatch(query, SALESORDERXXRequestID.LOAD_SOHEADERS.name());
            } else // Execute async request with this instance as listener
            {
                // onSuccess reads this name back from the gwpa-action header to choose
                // loadSOHeadersCompleted.
                ActionHelperDelegateImpl actionDelegate = new ActionHelperDelegateImpl(SALESORDERXXRequestID.LOAD_SOHEADERS.name());
                connectivityHelper.registerSDMConnectivityHelperDelegate(actionDelegate);
                connectivityHelper.executeBasicAsyncRequest(query, this);
                // Unregistered as soon as the call returns, so the delegate applies to this
                // request only and the next one starts without it.
                connectivityHelper.unregisterSDMConnectivityHelperDelegate(actionDelegate);
            }
        } catch (MalformedURLException e) {
            // Reported at once with no entries. Neither onSuccess nor onError runs for this call.
            logger.e(TAG, e.getLocalizedMessage());
            RequestStatus requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, e.getLocalizedMessage());
            notifyListenersForRequestCompleted(SALESORDERXXRequestID.LOAD_SOHEADERS, null, requestStatus);
        } catch (ConnectivityException e) {
            logger.e(TAG, e.getLocalizedMessage());
            RequestStatus requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, e.getLocalizedMessage());
            notifyListenersForRequestCompleted(SALESORDERXXRequestID.LOAD_SOHEADERS, null, requestStatus);
        } catch (UnsupportedEncodingException e) {
            logger.e(TAG, e.getLocalizedMessage());
            RequestStatus requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, e.getLocalizedMessage());
            notifyListenersForRequestCompleted(SALESORDERXXRequestID.LOAD_SOHEADERS, null, requestStatus);
        }
    }

    /**
     * Parses the body into a list of headers and notifies the listeners of requestID once, either
     * with OK or with an error status and null entries. A null response is reported as
     * PARSE_ERROR. On a failure, the server's own error message replaces the exception text when
     * one can be extracted. ParseException and ParserException map to PARSE_ERROR, IOException to
     * SERVER_ERROR.
     */
    private void loadSOHeadersCompleted(SALESORDERXXRequestID requestID, IResponse aResponse) {
        List<SOHeader> entries = null;
        RequestStatus requestStatus;
        if (aResponse == null) {
            requestStatus = new RequestStatus(RequestStatus.StatusType.PARSE_ERROR, null, "The response is null");
            logger.e(TAG, "loadSOHeadersCompleted method: the response is null");
            notifyListenersForRequestCompleted(requestID, null, requestStatus);
        } else {
            try {
                String data = EntityUtils.toString(aResponse.getEntity(), "UTF-8");

                entries = service.getSOHeaders(data);
                requestStatus = new RequestStatus(RequestStatus.StatusType.OK, null, null);
            } catch (ParseException e) {
                String message = parseErrorResponseFromServer(aResponse);
                if (message == null) {
                    requestStatus = new RequestStatus(RequestStatus.StatusType.PARSE_ERROR, e, e.getLocalizedMessage());
                    logger.e(TAG, e.getLocalizedMessage());
                } else {
                requestStatus = new RequestStatus(RequestStatus.StatusType.PARSE_ERROR, e, message);
                logger.e(TAG, e.getLocalizedMessage());
                logger.e(TAG, "Error response from server: " + message);
                }
            } catch (IOException e) {
                String message = parseErrorResponseFromServer(aResponse);
                if (message == null) {
                    requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, e.getLocalizedMessage());
                    logger.e(TAG, e.getLocalizedMessage());
                } else {
                requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, message);
                logger.e(TAG, e.getLocalizedMessage());
                logger.e(TAG, "Error response from server: " + message);
                }
            } catch (ParserException e) {
                String message = parseErrorResponseFromServer(aResponse);
                if (message == null) {
                    requestStatus = new RequestStatus(RequestStatus.StatusType.PARSE_ERROR, e, e.getLocalizedMessage());
                    logger.e(TAG, e.getLocalizedMessage());
                } else {
                requestStatus = new RequestStatus(RequestStatus.StatusType.PARSE_ERROR, e, message);
                logger.e(TAG, e.getLocalizedMessage());
                logger.e(TAG, "Error response from server: " + message);
                }
            }

            // notify all the listeners about the command execution completion
            notifyListenersForRequestCompleted(requestID, entries ,requestStatus);
        }
    }

    /**
     * Loads all items without expansion, since the single blank name is dropped.
     */
    public void loadSOItems() {
        loadSOItems(new String[] {""});
    }

    /**
     * true expands each item's SOHeader navigation.
     */
    public void loadSOItems(boolean toExpand) {
        if (toExpand) {
            loadSOItems(new String[] {"SOHeader"});
        } else {
            loadSOItems(new String[] {""});
        }
    }

    /**
     * Same flow as loadSOHeaders(String...), using the item entity set query and the LOAD_SOITEMS
     * ID.
     */
    public void loadSOItems(String... toExpand) {
        try {
            ODataQuery query = service.getSOItemsQuery();
            if (0 != toExpand.length) {
                appendExpandStrings(query, toExpand);
            }
            // The request is saved inside the batch so it will be executed when the executeBatch method will be called
            if (connectivityHelper.getBatchRequest() != null) {
                connectivityHelper.addRetrieveRequestToBatch(query, SALESORDERXXRequestID.LOAD_SOITEMS.name());
            } else // Execute async request with this instance as listener
            {
                ActionHelperDelegateImpl actionDelegate = new ActionHelperDelegateImpl(SALESORDERXXRequestID.LOAD_SOITEMS.name());
                connectivityHelper.registerSDMConnectivityHelperDelegate(actionDelegate);
                connectivityHelper.executeBasicAsyncRequest(query, this);
                connectivityHelper.unregisterSDMConnectivityHelperDelegate(actionDelegate);
            }
        } catch (MalformedURLException e) {
            logger.e(TAG, e.getLocalizedMessage());
            RequestStatus requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, e.getLocalizedMessage());
            notifyListenersForRequestCompleted(SALESORDERXXRequestID.LOAD_SOITEMS, null, requestStatus);
        } catch (ConnectivityException e) {
            logger.e(TAG, e.getLocalizedMessage());
            RequestStatus requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, e.getLocalizedMessage());
            notifyListenersForRequestCompleted(SALESORDERXXRequestID.LOAD_SOITEMS, null, requestStatus);
        } catch (UnsupportedEncodingException e) {
            logger.e(TAG, e.getLocalizedMessage());
            RequestStatus requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, e.getLocalizedMessage());
            notifyListenersForRequestCompleted(SALESORDERXXRequestID.LOAD_SOITEMS, null, requestStatus);
        }
    }

    /**
     * Same parsing and status mapping as loadSOHeadersCompleted, producing a list of items.
     */
    private void loadSOItemsCompleted(SALESORDERXXRequestID requestID, IResponse aResponse) {
        List<SOItem> entries = null;
        RequestStatus requestStatus;
        if (aResponse == null) {
            requestStatus = new RequestStatus(RequestStatus.StatusType.PARSE_ERROR, null, "The response is null");
            logger.e(TAG, "loadSOItemsCompleted method: the response is null");
            notifyListenersForRequestCompleted(requestID, null, requestStatus);
        } else {
            try {
                String data = EntityUtils.toString(aResponse.getEntity(), "UTF-8");

                entries = service.getSOItems(data);
                requestStatus = new RequestStatus(RequestStatus.StatusType.OK, null, null);
            } catch (ParseException e) {
                String message = parseErrorResponseFromServer(aResponse);
                if (message == null) {
                    requestStatus = new RequestStatus(RequestStatus.StatusType.PARSE_ERROR, e, e.getLocalizedMessage());
                    logger.e(TAG, e.getLocalizedMessage());
                } else {
                requestStatus = new RequestStatus(RequestStatus.StatusType.PARSE_ERROR, e, message);
                logger.e(TAG, e.getLocalizedMessage());
                logger.e(TAG, "Error response from server: " + message);
                }
            } catch (IOException e) {
                String message = parseErrorResponseFromServer(aResponse);
                if (message == null) {
                    requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, e.getLocalizedMessage());
                    logger.e(TAG, e.getLocalizedMessage());
                } else {
                requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, message);
                logger.e(TAG, e.getLocalizedMessage());
                logger.e(TAG, "Error response from server: " + message);
                }
            } catch (ParserException e) {
                String message = parseErrorResponseFromServer(aResponse);
                if (message == null) {
                    requestStatus = new RequestStatus(RequestStatus.StatusType.PARSE_ERROR, e, e.getLocalizedMessage());
                    logger.e(TAG, e.getLocalizedMessage());
                } else {
                requestStatus = new RequestStatus(RequestStatus.StatusType.PARSE_ERROR, e, message);
                logger.e(TAG, e.getLocalizedMessage());
                logger.e(TAG, "Error response from server: " + message);
                }
            }

            // notify all the listeners about the command execution completion
            notifyListenersForRequestCompleted(requestID, entries ,requestStatus);
        }
    }

    /**
     * Loads one header by its key, without expansion.
     */
    public void loadSOHeadersEntry(String OrderId) {
        loadSOHeadersEntry(OrderId, new String[] {""});
    }

    /**
     * true also expands the header's SOItems.
     */
    public void loadSOHeadersEntry(String OrderId, boolean toExpand) {
        if (toExpand) {
            loadSOHeadersEntry(OrderId, new String[] {"SOItems"});
        } else {
            loadSOHeadersEntry(OrderId, new String[] {""});
        }
    }

    /**
     * Unlike the list loads, expansion is always run on the array given, and the query is
     * reassigned to the result, which is the same object. The request is queued in an open batch
     * or sent directly under LOAD_SOHEADERS_ENTRY. Errors are reported at once to that ID's
     * listeners.
     */
    private void loadSOHeadersEntry(String OrderId, String...toExpand) {
        try {
            ODataQuery query = service.getSOHeadersEntryQuery(OrderId);
            query = appendExpandStrings(query, toExpand);
            // The request is saved inside the batch so it will be executed when the executeBatch method will be called
            if (connectivityHelper.getBatchRequest() != null) {
                connectivityHelper.addRetrieveRequestToBatch(query, SALESORDERXXRequestID.LOAD_SOHEADERS_ENTRY.name());
            } else // Execute async request with this instance as listener
            {
                ActionHelperDelegateImpl actionDelegate = new ActionHelperDelegateImpl(SALESORDERXXRequestID.LOAD_SOHEADERS_ENTRY.name());
                connectivityHelper.registerSDMConnectivityHelperDelegate(actionDelegate);
                connectivityHelper.executeBasicAsyncRequest(query, this);
                connectivityHelper.unregisterSDMConnectivityHelperDelegate(actionDelegate);
            }
        } catch (MalformedURLException e) {
            logger.e(TAG, e.getLocalizedMessage());
            RequestStatus requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, e.getLocalizedMessage());
            notifyListenersForRequestCompleted(SALESORDERXXRequestID.LOAD_SOHEADERS_ENTRY, null, requestStatus);
        } catch (UnsupportedEncodingException e) {
            logger.e(TAG, e.getLocalizedMessage());
            RequestStatus requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, e.getLocalizedMessage());
            notifyListenersForRequestCompleted(SALESORDERXXRequestID.LOAD_SOHEADERS_ENTRY, null, requestStatus);
        } catch (ConnectivityException e) {
            logger.e(TAG, e.getLocalizedMessage());
            RequestStatus requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, e.getLocalizedMessage());
            notifyListenersForRequestCompleted(SALESORDERXXRequestID.LOAD_SOHEADERS_ENTRY, null, requestStatus);
        }
    }

    /**
     * Loads one item by order and item key, without expansion.
     */
    public void loadSOItemsEntry(String OrderId, String Item) {
        loadSOItemsEntry(OrderId, Item, new String[] {""});
    }

    /**
     * true also expands the item's SOHeader.
     */
    public void loadSOItemsEntry(String OrderId, String Item, boolean toExpand) {
        if (toExpand) {
            loadSOItemsEntry(OrderId, Item, new String[] {"SOHeader"});
        } else {
            loadSOItemsEntry(OrderId, Item, new String[] {""});
        }
    }

    /**
     * Same flow as the header entry load, keyed by both order and item, under LOAD_SOITEMS_ENTRY.
     */
    private void loadSOItemsEntry(String OrderId, String Item, String...toExpand) {
        try {
            ODataQuery query = service.getSOItemsEntryQuery(OrderId, Item);
            query = appendExpandStrings(query, toExpand);
            // The request is saved inside the batch so it will be executed when the executeBatch method will be called
            if (connectivityHelper.getBatchRequest() != null) {
                connectivityHelper.addRetrieveRequestToBatch(query, SALESORDERXXRequestID.LOAD_SOITEMS_ENTRY.name());
            } else // Execute async request with this instance as listener
            {
                ActionHelperDelegateImpl actionDelegate = new ActionHelperDelegateImpl(SALESORDERXXRequestID.LOAD_SOITEMS_ENTRY.name());
                connectivityHelper.registerSDMConnectivityHelperDelegate(actionDelegate);
                connectivityHelper.executeBasicAsyncRequest(query, this);
                connectivityHelper.unregisterSDMConnectivityHelperDelegate(actionDelegate);
            }
        } catch (MalformedURLException e) {
            logger.e(TAG, e.getLocalizedMessage());
            RequestStatus requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, e.getLocalizedMessage());
            notifyListenersForRequestCompleted(SALESORDERXXRequestID.LOAD_SOITEMS_ENTRY, null, requestStatus);
        } catch (UnsupportedEncodingException e) {
            logger.e(TAG, e.getLocalizedMessage());
            RequestStatus requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, e.getLocalizedMessage());
            notifyListenersForRequestCompleted(SALESORDERXXRequestID.LOAD_SOITEMS_ENTRY, null, requestStatus);
        } catch (ConnectivityException e) {
            logger.e(TAG, e.getLocalizedMessage());
            RequestStatus requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, e.getLocalizedMessage());
            notifyListenersForRequestCompleted(SALESORDERXXRequestID.LOAD_SOITEMS_ENTRY, null, requestStatus);
        }
    }

    /**
     * Sent directly even while a batch is open. The header is stored under
     * LOAD_SOITEMS_FOR_SOHEADER before sending, so the completion handler can load the items into
     * that same object. A second call before the first completes replaces the stored header. Only
     * MalformedURLException is caught here.
     */
    public void loadSOItemsForSOHeader(SOHeader entry) {
        try {
            ODataQuery query = entry.SOItemsQuery();
            requestsIdentifierMap.put(SALESORDERXXRequestID.LOAD_SOITEMS_FOR_SOHEADER, entry);
            ActionHelperDelegateImpl actionDelegate = new ActionHelperDelegateImpl(SALESORDERXXRequestID.LOAD_SOITEMS_FOR_SOHEADER.name());
            connectivityHelper.registerSDMConnectivityHelperDelegate(actionDelegate);
            connectivityHelper.executeBasicAsyncRequest(query, this);
            connectivityHelper.unregisterSDMConnectivityHelperDelegate(actionDelegate);
        } catch (MalformedURLException e) {
            logger.e(TAG, e.getLocalizedMessage());
            RequestStatus requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, e.getLocalizedMessage());
            notifyListenersForRequestCompleted(SALESORDERXXRequestID.LOAD_SOITEMS_FOR_SOHEADER, null, requestStatus);
        }
    }

    /**
     * Takes the stored header for this ID, removes it from the map, loads the parsed items into it
     * and notifies listeners with the header's item list. If the body cannot be read, the header
     * stays in the map until onSuccess removes it after this returns. A missing header gives
     * PARSE_ERROR and a single notification.
     */
    private void loadSOItemsForSOHeaderCompleted(SALESORDERXXRequestID requestID, IResponse aResponse) {
        List<SOItem> entries = null;
        RequestStatus requestStatus;
        if (aResponse == null) {
            requestStatus = new RequestStatus(RequestStatus.StatusType.PARSE_ERROR, null, "The response is null");
            logger.e(TAG, "loadSOItemsCompleted method: the response is null");
            notifyListenersForRequestCompleted(requestID, null, requestStatus);
        } else {
            try {
                String data = EntityUtils.toString(aResponse.getEntity(), "UTF-8");
                SOHeader entry = (SOHeader) requestsIdentifierMap.get(requestID);
                requestsIdentifierMap.remove(requestID);
                if (entry == null) {
                    requestStatus = new RequestStatus(RequestStatus.StatusType.PARSE_ERROR, null, "The entry of the request is null");
                    logger.e(TAG, "loadSOItemsCompleted method: the entry of the request is null");
                    notifyListenersForRequestCompleted(requestID, null, requestStatus);
                    return;
                }
                // Changes the caller's header object in place. Listeners receive the list that
                // header now holds.
                entry.loadSOItems(data);
                entries = entry.getSOItems();
                requestStatus = new RequestStatus(RequestStatus.StatusType.OK, null, null);
            } catch (ParseException e) {
                String message = parseErrorResponseFromServer(aResponse);
                if (message == null) {
                    requestStatus = new RequestStatus(RequestStatus.StatusType.PARSE_ERROR, e, e.getLocalizedMessage());
                    logger.e(TAG, e.getLocalizedMessage());
                } else {
                requestStatus = new RequestStatus(RequestStatus.StatusType.PARSE_ERROR, e, message);
                logger.e(TAG, e.getLocalizedMessage());
                logger.e(TAG, "Error response from server: " + message);
                }
            } catch (IOException e) {
                String message = parseErrorResponseFromServer(aResponse);
                if (message == null) {
                    requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, e.getLocalizedMessage());
                    logger.e(TAG, e.getLocalizedMessage());
                } else {
                requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, message);
                logger.e(TAG, e.getLocalizedMessage());
                logger.e(TAG, "Error response from server: " + message);
                }
            } catch (ParserException e) {
                String message = parseErrorResponseFromServer(aResponse);
                if (message == null) {
                    requestStatus = new RequestStatus(RequestStatus.StatusType.PARSE_ERROR, e, e.getLocalizedMessage());
                    logger.e(TAG, e.getLocalizedMessage());
                } else {
                requestStatus = new RequestStatus(RequestStatus.StatusType.PARSE_ERROR, e, message);
                logger.e(TAG, e.getLocalizedMessage());
                logger.e(TAG, "Error response from server: " + message);
                }
            }

            // notify all the listeners about the command execution completion
            notifyListenersForRequestCompleted(requestID, entries ,requestStatus);
        }
    }

    /**
     * Mirror of loadSOItemsForSOHeader for an item's header. The item is stored under
     * LOAD_SOHEADER_FOR_SOITEM, and the request is always sent directly.
     */
    public void loadSOHeaderForSOItem(SOItem entry) {
        try {
            ODataQuery query = entry.SOHeaderQuery();
            requestsIdentifierMap.put(SALESORDERXXRequestID.LOAD_SOHEADER_FOR_SOITEM, entry);
            ActionHelperDelegateImpl actionDelegate = new ActionHelperDelegateImpl(SALESORDERXXRequestID.LOAD_SOHEADER_FOR_SOITEM.name());
            connectivityHelper.registerSDMConnectivityHelperDelegate(actionDelegate);
            connectivityHelper.executeBasicAsyncRequest(query, this);
            connectivityHelper.unregisterSDMConnectivityHelperDelegate(actionDelegate);
        } catch (MalformedURLException e) {
            logger.e(TAG, e.getLocalizedMessage());
            RequestStatus requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, e.getLocalizedMessage());
            notifyListenersForRequestCompleted(SALESORDERXXRequestID.LOAD_SOHEADER_FOR_SOITEM, null, requestStatus);
        }
    }

    /**
     * Takes and removes the stored item, loads its header from the body into it, and reports a
     * one-element list holding that header.
     */
    private void loadSOHeaderForSOItemCompleted(SALESORDERXXRequestID requestID, IResponse aResponse) {
        List<SOHeader> entries = null;
        RequestStatus requestStatus;
        if (aResponse == null) {
            requestStatus = new RequestStatus(RequestStatus.StatusType.PARSE_ERROR, null, "The response is null");
            logger.e(TAG, "loadSOHeaderCompleted method: the response is null");
            notifyListenersForRequestCompleted(requestID, null, requestStatus);
        } else {
            try {
                String data = EntityUtils.toString(aResponse.getEntity(), "UTF-8");
                SOItem entry = (SOItem) requestsIdentifierMap.get(requestID);
                requestsIdentifierMap.remove(requestID);
                if (entry == null) {
                    requestStatus = new RequestStatus(RequestStatus.StatusType.PARSE_ERROR, null, "The entry of the request is null");
                    logger.e(TAG, "loadSOHeaderCompleted method: the entry of the request is null");
                    notifyListenersForRequestCompleted(requestID, null, requestStatus);
                    return;
                }
                entry.loadSOHeader(data);
                entries = new ArrayList<SOHeader>();
                entries.add(entry.getSOHeader());
                requestStatus = new RequestStatus(RequestStatus.StatusType.OK, null, null);
            } catch (ParseException e) {
                String message = parseErrorResponseFromServer(aResponse);
                if (message == null) {
                    requestStatus = new RequestStatus(RequestStatus.StatusType.PARSE_ERROR, e, e.getLocalizedMessage());
                    logger.e(TAG, e.getLocalizedMessage());
                } else {
                requestStatus = new RequestStatus(RequestStatus.StatusType.PARSE_ERROR, e, message);
                logger.e(TAG, e.getLocalizedMessage());
                logger.e(TAG, "Error response from server: " + message);
                }
            } catch (IOException e) {
                String message = parseErrorResponseFromServer(aResponse);
                if (message == null) {
                    requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, e.getLocalizedMessage());
                    logger.e(TAG, e.getLocalizedMessage());
                } else {
                requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, message);
                logger.e(TAG, e.getLocalizedMessage());
                logger.e(TAG, "Error response from server: " + message);
                }
            } catch (ParserException e) {
                String message = parseErrorResponseFromServer(aResponse);
                if (message == null) {
                    requestStatus = new RequestStatus(RequestStatus.StatusType.PARSE_ERROR, e, e.getLocalizedMessage());
                    logger.e(TAG, e.getLocalizedMessage());
                } else {
                requestStatus = new RequestStatus(RequestStatus.StatusType.PARSE_ERROR, e, message);
                logger.e(TAG, e.getLocalizedMessage());
                logger.e(TAG, "Error response from server: " + message);
                }
            }

            // notify all the listeners about the command execution completion
            notifyListenersForRequestCompleted(requestID, entries ,requestStatus);
        }
    }

    /**
     * Handles single-header responses for load, create, update and delete, since onSuccess routes
     * all of them here. A blank body, such as a response with no content, is reported as OK with
     * null entries in one notification. Otherwise the entry is parsed and sent as a one-element
     * list. Error mapping matches loadSOHeadersCompleted.
     */
    private void loadSOHeadersEntryCompleted(SALESORDERXXRequestID requestID, IResponse aResponse) {
        List<SOHeader> entries = null;
        RequestStatus requestStatus;
        if (aResponse == null) {
            requestStatus = new RequestStatus(RequestStatus.StatusType.PARSE_ERROR, null, "The response is null");
            logger.e(TAG, "loadSOHeaderCompleted method: the response is null");
            notifyListenersForRequestCompleted(requestID, null, requestStatus);
        } else {
            try {
                String data = EntityUtils.toString(aResponse.getEntity(), "UTF-8");
                // Trimmed first, so a body of only whitespace also counts as empty.
                if (data.trim().equals("")) { // check if response is empty
                    requestStatus = new RequestStatus(RequestStatus.StatusType.OK, null, null);
                    notifyListenersForRequestCompleted(requestID, null, requestStatus); // notify listeners with null object
                    return; // return without notifying another time listeners
                }
                SOHeader entry = service.getSOHeadersEntry(data);
                entries = new ArrayList<SOHeader>();
                entries.add(entry);
                requestStatus = new RequestStatus(RequestStatus.StatusType.OK, null, null);
            } catch (ParseException e) {
                String message = parseErrorResponseFromServer(aResponse);
                if (message == null) {
                    requestStatus = new RequestStatus(RequestStatus.StatusType.PARSE_ERROR, e, e.getLocalizedMessage());
                    logger.e(TAG, e.getLocalizedMessage());
                } else {
                requestStatus = new RequestStatus(RequestStatus.StatusType.PARSE_ERROR, e, message);
                logger.e(TAG, e.getLocalizedMessage());
                logger.e(TAG, "Error response from server: " + message);
                }
            } catch (IOException e) {
                String message = parseErrorResponseFromServer(aResponse);
                if (message == null) {
                    requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, e.getLocalizedMessage());
                    logger.e(TAG, e.getLocalizedMessage());
                } else {
                requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, message);
                logger.e(TAG, e.getLocalizedMessage());
                logger.e(TAG, "Error response from server: " + message);
                }
            } catch (ParserException e) {
                String message = parseErrorResponseFromServer(aResponse);
                if (message == null) {
                    requestStatus = new RequestStatus(RequestStatus.StatusType.PARSE_ERROR, e, e.getLocalizedMessage());
                    logger.e(TAG, e.getLocalizedMessage());
                } else {
                requestStatus = new RequestStatus(RequestStatus.StatusType.PARSE_ERROR, e, message);
                logger.e(TAG, e.getLocalizedMessage());
                logger.e(TAG, "Error response from server: " + message);
                }
            }

            // notify all the listeners about the command execution completion
            notifyListenersForRequestCompleted(requestID, entries ,requestStatus);
        }
    }

    /**
     * Item counterpart of loadSOHeadersEntryCompleted, also used for item create, update and
     * delete.
     */
    private void loadSOItemsEntryCompleted(SALESORDERXXRequestID requestID, IResponse aResponse) {
        List<SOItem> entries = null;
        RequestStatus requestStatus;
        if (aResponse == null) {
            requestStatus = new RequestStatus(RequestStatus.StatusType.PARSE_ERROR, null, "The response is null");
            logger.e(TAG, "loadSOItemCompleted method: the response is null");
            notifyListenersForRequestCompleted(requestID, null, requestStatus);
        } else {
            try {
                String data = EntityUtils.toString(aResponse.getEntity(), "UTF-8");
                if (data.trim().equals("")) { // check if response is empty
                    requestStatus = new RequestStatus(RequestStatus.StatusType.OK, null, null);
                    notifyListenersForRequestCompleted(requestID, null, requestStatus); // notify listeners with null object
                    return; // return without notifying another time listeners
                }
                SOItem entry = service.getSOItemsEntry(data);
                entries = new ArrayList<SOItem>();
                entries.add(entry);
                requestStatus = new RequestStatus(RequestStatus.StatusType.OK, null, null);
            } catch (ParseException e) {
                String message = parseErrorResponseFromServer(aResponse);
                if (message == null) {
                    requestStatus = new RequestStatus(RequestStatus.StatusType.PARSE_ERROR, e, e.getLocalizedMessage());
                    logger.e(TAG, e.getLocalizedMessage());
                } else {
                requestStatus = new RequestStatus(RequestStatus.StatusType.PARSE_ERROR, e, message);
                logger.e(TAG, e.getLocalizedMessage());
                logger.e(TAG, "Error response from server: " + message);
                }
            } catch (IOException e) {
                String message = parseErrorResponseFromServer(aResponse);
                if (message == null) {
                    requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, e.getLocalizedMessage());
                    logger.e(TAG, e.getLocalizedMessage());
                } else {
                requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, message);
                logger.e(TAG, e.getLocalizedMessage());
                logger.e(TAG, "Error response from server: " + message);
                }
            } catch (ParserException e) {
                String message = parseErrorResponseFromServer(aResponse);
                if (message == null) {
                    requestStatus = new RequestStatus(RequestStatus.StatusType.PARSE_ERROR, e, e.getLocalizedMessage());
                    logger.e(TAG, e.getLocalizedMessage());
                } else {
                requestStatus = new RequestStatus(RequestStatus.StatusType.PARSE_ERROR, e, message);
                logger.e(TAG, e.getLocalizedMessage());
                logger.e(TAG, "Error response from server: " + message);
                }
            }

            // notify all the listeners about the command execution completion
            notifyListenersForRequestCompleted(requestID, entries ,requestStatus);
        }
    }

    /**
     * Records the entry under CREATE_SOHEADERS_ENTRY, then POSTs it to the header entity set. In a
     * batch, the payload is built now and added to the current changeset: JSON bytes with
     * application/json, or getStringPayload bytes with application/atom+xml. Otherwise it is sent
     * at once with an XML or JSON payload. The server's reply is handled by
     * loadSOHeadersEntryCompleted.
     */
    public void createSOHeadersEntry(SOHeader entry) {
        try {
            ODataQuery query = service.getSOHeadersQuery();

            // If we need to understand what exactly is the command, we need to register it
            // so as we can retrieve it later and applying all the required actions
            requestsIdentifierMap.put(SALESORDERXXRequestID.CREATE_SOHEADERS_ENTRY, entry);

            // Execute async request with this instance as listener
            if (connectivityHelper.getBatchRequest() != null) {
            	String contentType = "application/atom+xml";
            	byte [] data;
				if (useJson) {
					contentType = "application/json";
					// getBytes turns the payload into bytes using the platform's default charset.
					data = (entry.getJsonStringPayload(service.getParser(), service.getSchema(), "SOHeaders")).getBytes();
				} else {
	            	data = (entry.getStringPayload()).getBytes();
				}
            	// POST is shared with createSOItemsEntry; both updates use PUT and both deletes
            	// use DELETE.
            	connectivityHelper.addRequestToChangeset(query, IRequest.REQUEST_METHOD_POST, contentType, "SOHeaders", data, SALESORDERXXRequestID.CREATE_SOHEADERS_ENTRY.name());
            } else {
                ActionHelperDelegateImpl actionDelegate = new ActionHelperDelegateImpl(SALESORDERXXRequestID.CREATE_SOHEADERS_ENTRY.name());
                connectivityHelper.registerSDMConnectivityHelperDelegate(actionDelegate);
                // Registers the ContentTypeHelperDelegate to set the Content-Type of the payload.
                ContentTypeHelperDelegateImpl contentTypeDelegate = new ContentTypeHelperDelegateImpl(isUseJson());
                // Its Content-Type follows the current useJson, matching the payload chosen just
                // below.
                connectivityHelper.registerSDMConnectivityHelperDelegate(contentTypeDelegate);
                if (!useJson) {
                	connectivityHelper.executeAsyncCreateRequest(query, entry.getXmlStringPayload(), this);
                } else {					
                	connectivityHelper.executeAsyncCreateRequest(query, entry.getJsonStringPayload(service.getParser(), service.getSchema(), "SOHeaders"), this);
				}
                // Both delegates are removed once the call returns, so they affect only this
                // request.
                connectivityHelper.unregisterSDMConnectivityHelperDelegate(actionDelegate);
                connectivityHelper.unregisterSDMConnectivityHelperDelegate(contentTypeDelegate);
            }
        } catch (MalformedURLException e) {
            logger.e(TAG, e.getLocalizedMessage());
            RequestStatus requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, e.getLocalizedMessage());
            notifyListenersForRequestCompleted(SALESORDERXXRequestID.CREATE_SOHEADERS_ENTRY, null, requestStatus);
        } catch (ParserException e) {
            logger.e(TAG, e.getLocalizedMessage());
            RequestStatus requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, e.getLocalizedMessage());
            notifyListenersForRequestCompleted(SALESORDERXXRequestID.CREATE_SOHEADERS_ENTRY, null, requestStatus);
        } catch (ConnectivityException e) {
            logger.e(TAG, e.getLocalizedMessage());
            RequestStatus requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, e.getLocalizedMessage());
            notifyListenersForRequestCompleted(SALESORDERXXRequestID.CREATE_SOHEADERS_ENTRY, null, requestStatus);
        }
    }

    /**
     * Same flow as createSOHeadersEntry for an item, keyed by CREATE_SOITEMS_ENTRY, with entity
     * set SOItems.
     */
    public void createSOItemsEntry(SOItem entry) {
        try {
            ODataQuery query = service.getSOItemsQuery();

            // If we need to understand what exactly is the command, we need to register it
            // so as we can retrieve it later and applying all the required actions
            requestsIdentifierMap.put(SALESORDERXXRequestID.CREATE_SOITEMS_ENTRY, entry);

            // Execute async request with this instance as listener
            if (connectivityHelper.getBatchRequest() != null) {
            	String contentType = "application/atom+xml";
            	byte [] data;
				if (useJson) {
	            	contentType = "application/json";
					data = (entry.getJsonStringPayload(service.getParser(), service.getSchema(), "SOItems")).getBytes();
				} else {
	            	data = (entry.getStringPayload()).getBytes();
				}
            	connectivityHelper.addRequestToChangeset(query, IRequest.REQUEST_METHOD_POST, contentType, "SOItems", data, SALESORDERXXRequestID.CREATE_SOITEMS_ENTRY.name());
            } else {
                ActionHelperDelegateImpl actionDelegate = new ActionHelperDelegateImpl(SALESORDERXXRequestID.CREATE_SOITEMS_ENTRY.name());
                connectivityHelper.registerSDMConnectivityHelperDelegate(actionDelegate);
                // Registers the ContentTypeHelperDelegate to set the Content-Type of the payload.
                ContentTypeHelperDelegateImpl contentTypeDelegate = new ContentTypeHelperDelegateImpl(isUseJson());
                connectivityHelper.registerSDMConnectivityHelperDelegate(contentTypeDelegate);
                if (!useJson) {
                	connectivityHelper.executeAsyncCreateRequest(query, entry.getXmlStringPayload(), this);
                } else {					
                	connectivityHelper.executeAsyncCreateRequest(query, entry.getJsonStringPayload(service.getParser(), service.getSchema(), "SOItems"), this);
				}
                connectivityHelper.unregisterSDMConnectivityHelperDelegate(actionDelegate);
                connectivityHelper.unregisterSDMConnectivityHelperDelegate(contentTypeDelegate);
            }
        } catch (MalformedURLException e) {
            logger.e(TAG, e.getLocalizedMessage());
            RequestStatus requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, e.getLocalizedMessage());
            notifyListenersForRequestCompleted(SALESORDERXXRequestID.CREATE_SOITEMS_ENTRY, null, requestStatus);
        } catch (ParserException e) {
            logger.e(TAG, e.getLocalizedMessage());
            RequestStatus requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, e.getLocalizedMessage());
            notifyListenersForRequestCompleted(SALESORDERXXRequestID.CREATE_SOITEMS_ENTRY, null, requestStatus);
        } catch (ConnectivityException e) {
            logger.e(TAG, e.getLocalizedMessage());
            RequestStatus requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, e.getLocalizedMessage());
            notifyListenersForRequestCompleted(SALESORDERXXRequestID.CREATE_SOITEMS_ENTRY, null, requestStatus);
        }
    }

    /**
     * Uses the entry's own id as the request URL, so the entry must carry an id, such as one read
     * from the server. Sends a PUT in a batch changeset, or an async update request directly. The
     * stored entry is removed from the map when onSuccess or onError handles the response.
     */
    public void updateSOHeadersEntry(SOHeader entry) {
        try {
            ODataQuery query = new ODataQuery(entry.getEntry().getId());

            // If we need to understand what exactly is the command, we need to register it
            // so as we can retrieve it later and applying all the required actions
            requestsIdentifierMap.put(SALESORDERXXRequestID.UPDATE_SOHEADERS_ENTRY, entry);

            // Execute async request with this instance as listener
            if (connectivityHelper.getBatchRequest() != null) {
            	String contentType = "application/atom+xml";
            	byte [] data;
				if (useJson) {
	            	contentType = "application/json";
					data = (entry.getJsonStringPayload(service.getParser(), service.getSchema(), "SOHeaders")).getBytes();
				} else {
	            	data = (entry.getStringPayload()).getBytes();
				}
            	connectivityHelper.addRequestToChangeset(query, IRequest.REQUEST_METHOD_PUT, contentType, "SOHeaders", data, SALESORDERXXRequestID.UPDATE_SOHEADERS_ENTRY.name());
            } else {
                ActionHelperDelegateImpl actionDelegate = new ActionHelperDelegateImpl(SALESORDERXXRequestID.UPDATE_SOHEADERS_ENTRY.name());
                connectivityHelper.registerSDMConnectivityHelperDelegate(actionDelegate);

                // Registers the ContentTypeHelperDelegate to set the Content-Type of the payload.
                ContentTypeHelperDelegateImpl contentTypeDelegate = new ContentTypeHelperDelegateImpl(isUseJson());
                connectivityHelper.registerSDMConnectivityHelperDelegate(contentTypeDelegate);
                if (!useJson) {
	                connectivityHelper.executeAsyncUpdateRequest(query, entry.getXmlStringPayload(), this);
                } else {					
	                connectivityHelper.executeAsyncUpdateRequest(query, entry.getJsonStringPayload(service.getParser(), service.getSchema(), "SOHeaders"), this);
				}
                connectivityHelper.unregisterSDMConnectivityHelperDelegate(actionDelegate);
                connectivityHelper.unregisterSDMConnectivityHelperDelegate(contentTypeDelegate);
            }
        } catch (MalformedURLException e) {
            logger.e(TAG, e.getLocalizedMessage());
            RequestStatus requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, e.getLocalizedMessage());
            notifyListenersForRequestCompleted(SALESORDERXXRequestID.UPDATE_SOHEADERS_ENTRY, null, requestStatus);
        } catch (ParserException e) {
            logger.e(TAG, e.getLocalizedMessage());
            RequestStatus requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, e.getLocalizedMessage());
            notifyListenersForRequestCompleted(SALESORDERXXRequestID.UPDATE_SOHEADERS_ENTRY, null, requestStatus);
        } catch (ConnectivityException e) {
            logger.e(TAG, e.getLocalizedMessage());
            RequestStatus requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, e.getLocalizedMessage());
            notifyListenersForRequestCompleted(SALESORDERXXRequestID.UPDATE_SOHEADERS_ENTRY, null, requestStatus);
        }
    }

    /**
     * Same flow as updateSOHeadersEntry for an item, under UPDATE_SOITEMS_ENTRY and entity set
     * SOItems.
     */
    public void updateSOItemsEntry(SOItem entry) {
        try {
            ODataQuery query = new ODataQuery(entry.getEntry().getId());

            // If we need to understand what exactly is the command, we need to register it
            // so as we can retrieve it later and applying all the required actions
            requestsIdentifierMap.put(SALESORDERXXRequestID.UPDATE_SOITEMS_ENTRY, entry);

            // Execute async request with this instance as listener
            if (connectivityHelper.getBatchRequest() != null) {
            	String contentType = "application/atom+xml";
            	byte [] data;
				if (useJson) {
	            	contentType = "application/json";
					data = (entry.getJsonStringPayload(service.getParser(), service.getSchema(), "SOItems")).getBytes();
				} else {
	            	data = (entry.getStringPayload()).getBytes();
				}
            	connectivityHelper.addRequestToChangeset(query, IRequest.REQUEST_METHOD_PUT, contentType, "SOItems", data, SALESORDERXXRequestID.UPDATE_SOITEMS_ENTRY.name());
            } else {
                ActionHelperDelegateImpl actionDelegate = new ActionHelperDelegateImpl(SALESORDERXXRequestID.UPDATE_SOITEMS_ENTRY.name());
                connectivityHelper.registerSDMConnectivityHelperDelegate(actionDelegate);

                // Registers the ContentTypeHelperDelegate to set the Content-Type of the payload.
                ContentTypeHelperDelegateImpl contentTypeDelegate = new ContentTypeHelperDelegateImpl(isUseJson());
                connectivityHelper.registerSDMConnectivityHelperDelegate(contentTypeDelegate);
                if (!useJson) {
                	connectivityHelper.executeAsyncUpdateRequest(query, entry.getXmlStringPayload(), this);
                } else {					
                	connectivityHelper.executeAsyncUpdateRequest(query, entry.getJsonStringPayload(service.getParser(), service.getSchema(), "SOItems"), this);
				}
                connectivityHelper.unregisterSDMConnectivityHelperDelegate(actionDelegate);
                connectivityHelper.unregisterSDMConnectivityHelperDelegate(contentTypeDelegate);
            }
        } catch (MalformedURLException e) {
            logger.e(TAG, e.getLocalizedMessage());
            RequestStatus requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, e.getLocalizedMessage());
            notifyListenersForRequestCompleted(SALESORDERXXRequestID.UPDATE_SOITEMS_ENTRY, null, requestStatus);
        } catch (ParserException e) {
            logger.e(TAG, e.getLocalizedMessage());
            RequestStatus requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, e.getLocalizedMessage());
            notifyListenersForRequestCompleted(SALESORDERXXRequestID.UPDATE_SOITEMS_ENTRY, null, requestStatus);
        } catch (ConnectivityException e) {
            logger.e(TAG, e.getLocalizedMessage());
            RequestStatus requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, e.getLocalizedMessage());
            notifyListenersForRequestCompleted(SALESORDERXXRequestID.UPDATE_SOITEMS_ENTRY, null, requestStatus);
        }
    }

    /**
     * Deletes the entry at its own id. In a batch, a payload is still built and attached to the
     * DELETE in the changeset. Sent directly, no payload or content-type delegate is used, and the
     * JSON setting does not change the call. loadSOHeadersEntryCompleted handles the reply, where
     * an empty body means OK.
     */
    public void deleteSOHeadersEntry(SOHeader entry) {
        try {
            ODataQuery query = new ODataQuery(entry.getEntry().getId());

            // If we need to understand what exactly is the command, we need to register it
            // so as we can retrieve it later and applying all the required actions
            requestsIdentifierMap.put(SALESORDERXXRequestID.DELETE_SOHEADERS_ENTRY, entry);

            // Execute async request with this instance as listener
            if (connectivityHelper.getBatchRequest() != null) {
            	String contentType = "application/atom+xml";
            	byte [] data;
				if (useJson) {
	            	contentType = "application/json";
					data = (entry.getJsonStringPayload(service.getParser(), service.getSchema(), "SOHeaders")).getBytes();
				} else {
	            	data = (entry.getStringPayload()).getBytes();
				}
            	connectivityHelper.addRequestToChangeset(query, IRequest.REQUEST_METHOD_DELETE, contentType, "SOHeaders", data, SALESORDERXXRequestID.DELETE_SOHEADERS_ENTRY.name());
            } else {
                ActionHelperDelegateImpl actionDelegate = new ActionHelperDelegateImpl(SALESORDERXXRequestID.DELETE_SOHEADERS_ENTRY.name());
                connectivityHelper.registerSDMConnectivityHelperDelegate(actionDelegate);
                if (!useJson) {
					connectivityHelper.executeAsyncDeleteRequest(query, this);
				} else {
					connectivityHelper.executeAsyncDeleteRequest(query, this);
				}
                connectivityHelper.unregisterSDMConnectivityHelperDelegate(actionDelegate);
            }
        } catch (MalformedURLException e) {
            logger.e(TAG, e.getLocalizedMessage());
            RequestStatus requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, e.getLocalizedMessage());
            notifyListenersForRequestCompleted(SALESORDERXXRequestID.DELETE_SOHEADERS_ENTRY, null, requestStatus);
        } catch (ParserException e) {
            logger.e(TAG, e.getLocalizedMessage());
            RequestStatus requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, e.getLocalizedMessage());
            notifyListenersForRequestCompleted(SALESORDERXXRequestID.DELETE_SOHEADERS_ENTRY, null, requestStatus);
        } catch (ConnectivityException e) {
            logger.e(TAG, e.getLocalizedMessage());
            RequestStatus requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, e.getLocalizedMessage());
            notifyListenersForRequestCompleted(SALESORDERXXRequestID.DELETE_SOHEADERS_ENTRY, null, requestStatus);
        }
    }

    /**
     * Same flow as deleteSOHeadersEntry for an item, under DELETE_SOITEMS_ENTRY and entity set
     * SOItems.
     */
    public void deleteSOItemsEntry(SOItem entry) {
        try {
            ODataQuery query = new ODataQuery(entry.getEntry().getId());

            // If we need to understand what exactly is the command, we need to register it
            // so as we can retrieve it later and applying all the required actions
            requestsIdentifierMap.put(SALESORDERXXRequestID.DELETE_SOITEMS_ENTRY, entry);

            // Execute async request with this instance as listener
            if (connectivityHelper.getBatchRequest() != null) {
            	String contentType = "application/atom+xml";
            	byte [] data;
				if (useJson) {
	            	contentType = "application/json";
					data = (entry.getJsonStringPayload(service.getParser(), service.getSchema(), "SOItems")).getBytes();
				} else {
	            	data = (entry.getStringPayload()).getBytes();
				}
            	connectivityHelper.addRequestToChangeset(query, IRequest.REQUEST_METHOD_DELETE, contentType, "SOItems", data, SALESORDERXXRequestID.DELETE_SOITEMS_ENTRY.name());
            } else {
                ActionHelperDelegateImpl actionDelegate = new ActionHelperDelegateImpl(SALESORDERXXRequestID.DELETE_SOITEMS_ENTRY.name());
                connectivityHelper.registerSDMConnectivityHelperDelegate(actionDelegate);
                if (!useJson) {
					connectivityHelper.executeAsyncDeleteRequest(query, this);
				} else {
					connectivityHelper.executeAsyncDeleteRequest(query, this);
				}
                connectivityHelper.unregisterSDMConnectivityHelperDelegate(actionDelegate);
            }
        } catch (MalformedURLException e) {
            logger.e(TAG, e.getLocalizedMessage());
            RequestStatus requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, e.getLocalizedMessage());
            notifyListenersForRequestCompleted(SALESORDERXXRequestID.DELETE_SOITEMS_ENTRY, null, requestStatus);
        } catch (ParserException e) {
            logger.e(TAG, e.getLocalizedMessage());
            RequestStatus requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, e.getLocalizedMessage());
            notifyListenersForRequestCompleted(SALESORDERXXRequestID.DELETE_SOITEMS_ENTRY, null, requestStatus);
        } catch (ConnectivityException e) {
            logger.e(TAG, e.getLocalizedMessage());
            RequestStatus requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, e.getLocalizedMessage());
            notifyListenersForRequestCompleted(SALESORDERXXRequestID.DELETE_SOITEMS_ENTRY, null, requestStatus);
        }
    }

    /**
     * Called by the connectivity helper for each successful async request, and by batchCompleted
     * for each part of a batch response. The gwpa-action header picks the path: "batch", in any
     * case, goes to batchCompleted. Any other value becomes a request ID through valueOf, which
     * needs the exact enum name. Create, update and delete replies are parsed like single-entry
     * loads, and the ID's map entry is removed afterwards.
     */
    @Override
    public void onSuccess(IRequest aRequest, IResponse aResponse) {
        String id = aRequest.getHeaders().get(GWPA_ACTION);
        if (id.equalsIgnoreCase(BATCH)) {
            batchCompleted(aRequest, aResponse);
        } else {
            SALESORDERXXRequestID requestID = SALESORDERXXRequestID.valueOf(id);
            if (requestID == null) {
                RequestStatus requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, null, "Couldn't find the request ID of the given request URL");
                logger.e(TAG, "Error in onSuccess method: couldn't find the request ID of the given request URL");
                notifyListenersForRequestCompleted(null, null, requestStatus);
            } else {
                switch (requestID) {
                    case LOAD_SOHEADERS_ENTRY:
                        loadSOHeadersEntryCompleted(requestID, aResponse);
                        break;
                    case LOAD_SOITEMS_ENTRY:
                        loadSOItemsEntryCompleted(requestID, aResponse);
                        break;
                    case CREATE_SOHEADERS_ENTRY:
                        loadSOHeadersEntryCompleted(requestID, aResponse);
                        break;
                    case CREATE_SOITEMS_ENTRY:
                        loadSOItemsEntryCompleted(requestID, aResponse);
                        break;
                    case DELETE_SOHEADERS_ENTRY:
                        loadSOHeadersEntryCompleted(requestID, aResponse);
                        break;
                    case DELETE_SOITEMS_ENTRY:
                        loadSOItemsEntryCompleted(requestID, aResponse);
                        break;
                    case UPDATE_SOHEADERS_ENTRY:
                        loadSOHeadersEntryCompleted(requestID, aResponse);
                        break;
                    case UPDATE_SOITEMS_ENTRY:
                        loadSOItemsEntryCompleted(requestID, aResponse);
                        break;
                    case LOAD_SOITEMS_FOR_SOHEADER:
                        loadSOItemsForSOHeaderCompleted(requestID, aResponse);
                        break;
                    case LOAD_SOHEADER_FOR_SOITEM:
                        loadSOHeaderForSOItemCompleted(requestID, aResponse);
                        break;
                    case LOAD_SOHEADERS:
                        loadSOHeadersCompleted(requestID, aResponse);
                        break;
                    case LOAD_SOITEMS:
                        loadSOItemsCompleted(requestID, aResponse);
                        break;
                    default:
                        break;
                }

                // once the appropriate action has been taken, we remove the entry from the map to avoid memory leaks
                requestsIdentifierMap.remove(requestID);
            }
        }
    }

    /**
     * Reports a failed request. A failed whole batch reaches all batch listeners as SERVER_ERROR
     * with no message. Otherwise the error code picks a log label: 1 HTTP, 2 parse, 3 network, 4
     * authentication, 5 client, and anything else "Unknown error.". Batch parts with status 400 or
     * 500 arrive with code 0 and take that last label.
     */
    @Override
    public void onError(IRequest aRequest, IResponse aResponse, IRequestStateElement aRequestStateElement) {
        String id = aRequest.getHeaders().get(GWPA_ACTION);
        if (id.equalsIgnoreCase(BATCH)) {
            RequestStatus requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, null, null);
            notifyListenersForBatchCompleted(id, aResponse, requestStatus);
        } else {
            SALESORDERXXRequestID requestID = SALESORDERXXRequestID.valueOf(id);
            // Removed first, so a failed relation load or change does not leave its entity in the
            // map.
            requestsIdentifierMap.remove(requestID);
            // Application has different behavior for different errors that can occur
            int errorcode = aRequestStateElement.getErrorCode();
            String emessage = "";
            boolean authenticationNeeded = false;
            switch (errorcode) {
                case 1:
                    emessage = "HTTP error.";
                    break;
                case 2:
                    emessage = "Parse error.";
                    break;
                case 3:
                    emessage = "Network error.";
                    break;
                case 4:
                    emessage = "Authentication error.";
                    // Code 4 sends listeners to authenticationNeeded instead of requestCompleted.
                    authenticationNeeded = true;
                    break;
                case 5:
                    emessage = "Client error.";
                    break;
                default:
                    break;
            }

            if (emessage.length() == 0) {
                emessage = "Unknown error.";
                logger.e(TAG, "Error while performing request: library error: unknown value in RequestStateElement.getErrorCode()");
            }

            Exception e = aRequestStateElement.getException();
            // An exception from the library takes precedence: its text becomes the message and the
            // response body is not read.
            if (e != null) {
                // Building the error message for logging purposes.
                String messageString = "Error in making request. \n" + e.toString();
                logger.e(TAG + ": " + emessage, messageString);
                if (authenticationNeeded) {
                	// JSON headers are removed so the next login starts without them; a successful
                	// login adds them back. Every listener is told, whatever IDs it registered.
                	removeJsonHeaders();
                	notifyListenersForAuthentication(e.getLocalizedMessage());
                } else {
                    RequestStatus requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, e, e.getLocalizedMessage());
                    notifyListenersForRequestCompleted(requestID, null, requestStatus);
                }
            } else if (aResponse != null) {
                // Without an exception, the server's error body supplies the message. If none can
                // be extracted, or there is neither an exception nor a response, listeners receive
                // nothing.
                try {
                    String responseString = parseErrorResponseFromServer(aResponse);
                    // A null string means there is no detailed error message to process.
                    if (responseString != null) {
                        logger.e(TAG + ": " + emessage, responseString);
                        if (authenticationNeeded) {
                            notifyListenersForAuthentication(responseString);
                        } else {
                            RequestStatus requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, null, responseString);
                            notifyListenersForRequestCompleted(requestID, null, requestStatus);
                        }
                    }
                } catch (ParseException pe) {
                    logger.e(TAG + ": " + emessage, pe.getLocalizedMessage());
                    RequestStatus requestStatus = new RequestStatus(RequestStatus.StatusType.SERVER_ERROR, pe, pe.getLocalizedMessage());
                    notifyListenersForRequestCompleted(requestID, null, requestStatus);
                }
            }
        }
    }

    /**
     * Pulls the server's error text from a response body. Returns null when there is no entity,
     * the body cannot be read, or, for JSON, the error.message.value path is missing. For XML, the
     * last match of a message element on one line wins: '<message lang="en">Order
     * locked</message>' gives "Order locked". With no match, the result is an empty string, not
     * null.
     */
    private String parseErrorResponseFromServer(IResponse aResponse) {
        String result = null;
        String responseString = "";

        HttpEntity responseEntity = aResponse.getEntity();
        if (responseEntity != null) {
            String response;
			try {
				response = EntityUtils.toString(responseEntity, "UTF-8");
			} catch (ParseException e) {
				return result;
			} catch (IOException e) {
				return result;
			}

            if (!useJson) {
                // The format follows the current useJson, not the format of the request that
                // failed.
                Pattern pattern = Pattern.compile("<message.*>(.*)</message>");
                Matcher matcher = pattern.matcher(response);
                // Each later match overwrites the earlier one, so the last match is kept.
                while (matcher.find()) {
                    responseString = matcher.group(1);
                }
            } else {
                try {
					responseString = new JSONObject(response).getJSONObject("error").getJSONObject("message").getString("value");
				} catch (JSONException e) {
					return result;
				}
            }
            result = responseString;
        }

        return result;
    }

    /**
     * Adds a new wrapper on every call, so a listener registered twice receives every notification
     * twice. The IDs limit only requestCompleted; authentication and batch notices reach every
     * registered listener.
     */
    public void register(ISALESORDERXXRequestHandlerListener newListener, SALESORDERXXRequestID... requestIDs) {
        ListenerWrapper listenerWrapper = new ListenerWrapper(newListener, requestIDs);

        listenerWrappers.add(listenerWrapper);
    }

    /**
     * Removes every wrapper whose listener equals the given one, duplicates included. An unknown
     * listener is ignored.
     */
    public void unregister(ISALESORDERXXRequestHandlerListener deleteListener) {
        Iterator<ListenerWrapper> iterator = listenerWrappers.iterator();
        while (iterator.hasNext()) {
            ListenerWrapper listenerWrapper = iterator.next();
            ISALESORDERXXRequestHandlerListener listener = listenerWrapper.getListener();
            if (listener.equals(deleteListener)) {
                iterator.remove();
            }
        }
    }

    /**
     * Calls requestCompleted on the calling thread for each wrapper that lists requestID, once per
     * matching entry in its list. IDs are compared by identity, which is exact for enum values.
     * Registering or unregistering from inside the callback changes the list being iterated, which
     * ArrayList's iterator rejects with ConcurrentModificationException.
     */
    public void notifyListenersForRequestCompleted(SALESORDERXXRequestID requestID, List<?> entries, RequestStatus requestStatus) {
        for (ListenerWrapper listenerWrapper : listenerWrappers) {
            List<SALESORDERXXRequestID> requestIDs = listenerWrapper.getRequestIDs();
            for (SALESORDERXXRequestID listenerRequestID : requestIDs) {
                if (listenerRequestID == requestID) {
                    ISALESORDERXXRequestHandlerListener listener = listenerWrapper.getListener();

                    // Synchronous notification of the listeners.
                    listener.requestCompleted (requestID, entries, requestStatus);
                }
            }
        }
    }

    /**
     * Sent to every listener, whatever IDs it registered, on the calling thread.
     */
    public void notifyListenersForAuthentication(String message) {
        for (ListenerWrapper listenerWrapper : listenerWrappers) {
            ISALESORDERXXRequestHandlerListener listener = listenerWrapper.getListener();

    		// Synchronous notification of the listeners.
    		listener.authenticationNeeded(message);
        }
    }

    /**
     * Exposes the shared helper. Changes made through it, such as to its batch or delegates,
     * affect every request this class sends.
     */
    public SDMConnectivityHelper getConnectivityHelper() {
        return connectivityHelper;
    }

    /**
     * After a full login, this is the document of the proxy rebuilt from server data.
     */
    public IODataServiceDocument getService() {
        return service.getServiceDocument();
    }
    
    /**
     * Opens a batch against the proxy's base URL. Until executeBatch sends it, load, create,
     * update and delete calls are queued in it instead of sent, except the two relation loads.
     */
    public void startBatch(String batchId){
    	connectivityHelper.startBatch(batchId, service.getBaseUrl());
    }
    
    /**
     * Does nothing without an open batch. A MalformedURLException is only logged and leaves the
     * batch open, so later calls keep adding to it.
     */
    public void executeBatch(){
    	if(null != connectivityHelper.getBatchRequest()){
	    	try {
				ActionHelperDelegateImpl actionDelegate = new ActionHelperDelegateImpl(BATCH);
	            connectivityHelper.registerSDMConnectivityHelperDelegate(actionDelegate);
	            connectivityHelper.executeAsyncBatchRequest(this);
	            connectivityHelper.unregisterSDMConnectivityHelperDelegate(actionDelegate);
	            // Cleared right after sending, so later calls go out directly. The batch response
	            // still arrives through onSuccess under the "batch" action.
	            connectivityHelper.setBatchRequest(null);
	        } catch (MalformedURLException e1) {
	        	logger.e(TAG + ": " + "MalformedURLException", e1.getLocalizedMessage());
	        }
        }
    }
    
    /**
     * Closes the current changeset of the open batch. Does nothing without an open batch; a
     * ConnectivityException is only logged.
     */
    public void closeExistingChangeset(){
    	 if(null != connectivityHelper.getBatchRequest()){
    		 try {
 				 connectivityHelper.getBatchRequest().closeExistingChangeSet();
 	        } catch (ConnectivityException e) {
 	        	logger.e(TAG + ": " + "ConnectivityException", e.getLocalizedMessage());
 	        }
         }
    }
    
	/**
	 * Splits a batch response into its parts and feeds each one through onSuccess or onError as if
	 * it had arrived alone. It then reports the batch to all listeners as OK. The batch ID comes
	 * from the gwpa-batch-action header. The parts come from a HashMap, so they are dispatched in
	 * no defined order, not in the order they were queued.
	 */
	private void batchCompleted(IRequest aRequest, IResponse aResponse){
		String batchId = aRequest.getHeaders().get(GWPA_BATCH_ACTION);
		RequestStatus requestStatus;
		if (aResponse == null) {
			requestStatus = new RequestStatus(RequestStatus.StatusType.PARSE_ERROR, null, "The response is null");
            logger.e(TAG, "batchCompleted method: the response is null");
            notifyListenersForBatchCompleted(batchId, aResponse, requestStatus);
		} else {
			try{
				HashMap<IRequest, HttpResponse> batchResponseMap = aResponse.getBatchResponseMap();
				Set<IRequest> keySet = batchResponseMap.keySet();  
				for (IRequest iRequest : keySet) {
					HttpResponse httpResponse = batchResponseMap.get(iRequest);
					// Each part is rebuilt as a standalone response with its own status line and
					// entity, so the per-ID handlers read it like a direct reply.
					IResponse res = new ResponseImpl((BasicStatusLine)httpResponse.getStatusLine()); 
					res.setEntity(httpResponse.getEntity());					
					// Responses with status 400 or 500 are dispatched as errors
					if(httpResponse.getStatusLine().getStatusCode() == 400 || httpResponse.getStatusLine().getStatusCode() == 500){
						// Only statuses 400 and 500 count as errors; every other status goes to
						// onSuccess. Code 0 matches none of onError's cases, so the part gets the
						// "Unknown error." label.
						IRequestStateElement stateElement = new RequestStateElement();
					    stateElement.setErrorCode(0);
						onError(iRequest, res, stateElement);
					} else {
						onSuccess(iRequest, res);
					}
				}
				// OK here means every part was dispatched; failures of single parts were already
				// reported under their own IDs.
				requestStatus = new RequestStatus(RequestStatus.StatusType.OK, null, null);
				
            } catch (ParseException e) {
                String message = parseErrorResponseFromServer(aResponse);
                if (message == null) {
                    requestStatus = new RequestStatus(RequestStatus.StatusType.PARSE_ERROR, e, e.getLocalizedMessage());
                    logger.e(TAG, e.getLocalizedMessage());
                } else {
                requestStatus = new RequestStatus(RequestStatus.StatusType.PARSE_ERROR, e, message);
                logger.e(TAG, e.getLocalizedMessage());
                logger.e(TAG, "Error response from server: " + message);
                }
            }
            // notify all the listeners about the command execution completion
            notifyListenersForBatchCompleted(batchId, aResponse, requestStatus);
		}
	}
		
	/**
	 * Every listener gets the batch result, whatever IDs it registered, on the calling thread.
	 */
	private void notifyListenersForBatchCompleted(String batchId, IResponse aResponse, RequestStatus requestStatus) {
        for (ListenerWrapper listenerWrapper : listenerWrappers) {
            ISALESORDERXXRequestHandlerListener listener = listenerWrapper.getListener();
            // Synchronous notification of the listeners.
            listener.batchCompleted(batchId, aResponse, requestStatus);
        }
    }

    /**
     * Holds the single instance. The JVM initializes this class once, on its first use in
     * getInstance, so the constructor runs after the context is stored.
     */
    private static class SALESORDERXXRequestHandlerHolder {
        public static final SALESORDERXXRequestHandler requestHandler = new SALESORDERXXRequestHandler();
    }
    
}
