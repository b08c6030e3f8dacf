/*
 * Sends OData requests through an SDM request manager: single GET, POST, PUT and DELETE calls,
 * media-link uploads, batches with change sets, a blocking GET and a polled CSRF fetch. The
 * constructor builds the logger, connectivity parameters, preferences and request manager in that
 * order, because each step uses the ones before it. Each send path except the CSRF fetch builds a
 * request, runs the registered delegates, then the sap-client and language delegates when enabled,
 * and hands it to the request manager. A batch is built across calls that share one stored batch:
 * startBatch, then the add methods, then executeAsyncBatchRequest.
 */
package com.sap.gwpa.proxy.connectivity;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.sap.gwpa.proxy.MediaLink;
import com.sap.gwpa.proxy.ODataQuery;
import com.sap.mobile.lib.configuration.Preferences;
import com.sap.mobile.lib.configuration.PreferencesException;
import com.sap.mobile.lib.request.BaseRequest;
import com.sap.mobile.lib.request.BatchRequest;
import com.sap.mobile.lib.request.ConnectivityException;
import com.sap.mobile.lib.request.ConnectivityParameters;
import com.sap.mobile.lib.request.INetListener;
import com.sap.mobile.lib.request.IRequest;
import com.sap.mobile.lib.request.IRequestStateElement;
import com.sap.mobile.lib.request.IResponse;
import com.sap.mobile.lib.request.RequestManager;
import com.sap.mobile.lib.supportability.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides support for all SDM related operations: Online requests, batch operations, CSRF handling
 *
 */
public class SDMConnectivityHelper implements ISDMConnectivityHelper, INetListener {

    private static final String CONTENT_TYPE = "Content-Type";

    /**
     * Unique header associated with each single request of a batch, and helps the developer identify the individual requests of a batch in the response.
     */
    private static final String GWPA_ACTION = "gwpa-action";

    /**
     * Unique header set on the batch request in order to be able to match it with the associated batch response.
     */
    private static final String GWPA_BATCH_ACTION = "gwpa-batch-action";

    /**
     * Rebuilt by setConnectivityParameters, so callers should fetch it through getRequestManager
     * rather than keep an old reference.
     */
    private RequestManager mRequestManager;
    private Logger mLogger;

    private Preferences mPreferences;
    private Context context;
    private ProxyData proxyData;
    /**
     * Raw resource ids of certificate files to load; null means no certificates are set on the
     * parameters.
     */
    private int[] certs;
    /**
     * Called in registration order before every request except the CSRF fetch; a delegate
     * registered twice runs twice.
     */
    private List<ISDMConnectivityHelperDelegate> delegates = new ArrayList<ISDMConnectivityHelperDelegate>();
    private ConnectivityParameters mParameters;
    /**
     * When non-null, each send path applies a SapClientHelperDelegateImpl built from this value
     * after the registered delegates.
     */
    private String sapClient;
    private boolean sendLanguageHeader;
    /**
     * The one batch being assembled; startBatch replaces it, and the add and execute methods work
     * on whatever is stored here.
     */
    private BatchRequest batchRequest;
    /**
     * Filled once by addCSRFDataToRequest and not fetched again while it is non-null.
     */
    private CsrfData csrfData;
    /**
     * Written by onSuccess or onError and read by executeBasicSyncRequest after it wakes.
     */
    private SDMResponseWrapper responseData;
    /**
     * Monitor shared by the blocking caller, which waits on it, and the callbacks, which notify
     * it.
     */
    private Object lockObject = new Object();

    /**
     * Tag passed to the logger and returned by getLoggingTag.
     */
    final String TAG = "SDMConnectivityHelper";

    public SDMConnectivityHelper(Context context) throws PreferencesException {
        this(context, null, null);
    }

    public SDMConnectivityHelper(Context context, int[] certs, ProxyData proxyData) throws PreferencesException {
        super();
        this.context = context;
        this.proxyData = proxyData;
        this.certs = certs;
        this.sendLanguageHeader = true; // the language header is sent by default
        // The logger must exist first, because Preferences is built with it and the error paths
        // log through it.
        initLogger();
        // Parameters must exist before preferences, since certificate loading writes the
        // certificate array into them.
        initConnectivityParameters();
        initSDMPreferences();
        // Built last because it takes the logger, preferences and parameters together.
        initSDMRequestManager();
    }

    private void initSDMRequestManager() {
        this.mRequestManager = new RequestManager(mLogger, mPreferences, mParameters, 1);
    }

    private void initConnectivityParameters() {
        this.mParameters = new ConnectivityParameters();
        mParameters.setLanguage(""); // The Accept-Language header must not be set, for this we need to set empty value
    }

    private void initSDMPreferences() throws PreferencesException {
        mPreferences = new Preferences(this.context, mLogger);

        try {
            // Allow to work with Android provided SSL certificate or delivered with application from resources
            if (certs != null) {
                // The array has one slot per resource id; a missing resource leaves its slot null,
                // and the array is still passed on.
                X509Certificate[] certificates = new X509Certificate[certs.length];
                Resources resources = this.context.getResources();
                for (int i = 0; i < certificates.length; i++) {
                    try {
                        InputStream is = resources.openRawResource(certs[i]);
                        // Each id is read as a raw resource and parsed as an X.509 certificate, so
                        // a file that is not one raises CertificateException.
                        CertificateFactory certFact = CertificateFactory.getInstance("X509");
                        X509Certificate cert = (X509Certificate) certFact.generateCertificate(is);
                        is.close();
                        certificates[i] = cert;
                    } catch (Resources.NotFoundException nfe) {
                        // a missing certificate resource is skipped
                    }
                }
                mParameters.setServerCertificate(certificates);
            }

            if (proxyData != null) {
                // Proxy host, port and bypass list are written only when proxy data was given to
                // the constructor.
                mPreferences.setStringPreference("CONNECTIVITY_PROXY_HOST", proxyData.getHost());
                mPreferences.setIntPreference("CONNECTIVITY_PROXY_PORT", proxyData.getPort());
                mPreferences.setStringPreference("BYPASS_PROXY", proxyData.getBypassProxy());
            }

            mPreferences.setIntPreference("CONNECTIVITY_CONNECTION_TIMEOUT", 25000);
            // Standard ports for HTTPS and HTTP.
            mPreferences.setIntPreference("CONNECTIVITY_HTTPS_PORT", 443);
            mPreferences.setIntPreference("CONNECTIVITY_HTTP_PORT", 80);
            mPreferences.setIntPreference("LOG_LEVEL", 1);
            mPreferences.setBooleanPreference("SAPPASSPORT_ENABLED", true);
            // The handler class is picked from the global ConnectivitySettings mode at
            // construction time; changing the mode later does not affect this helper.
            if (ConnectivitySettings.getInstance().isSUPMode()) {
                // Different connection handler for Unsigned or SUP (Signed) client
                mPreferences.setStringPreference("CONNECTIVITY_HANDLER_CLASS_NAME",
                        "com.sybase.mobile.lib.client.IMOConnectionHandler");
            } else {
                mPreferences.setStringPreference("CONNECTIVITY_HANDLER_CLASS_NAME",
                        "com.sap.mobile.lib.request.SocketConnectionHandler");
            }
        } catch (PreferencesException e) {
            mLogger.e(TAG, "Error setting preferences.", e, "initSDMPreferences()");
            // Every failure is logged and surfaces as PreferencesException, so the constructor has
            // only that one checked exception.
            throw e;
        } catch (CertificateException e) {
            mLogger.e(TAG, "Error setting preferences. CertificateException", e, "initSDMPreferences()");
            throw new PreferencesException(e);
        } catch (KeyStoreException e) {
            mLogger.e(TAG, "Error setting preferences. KeyStoreException", e, "initSDMPreferences()");
            throw new PreferencesException(e);
        } catch (IOException e) {
            mLogger.e(TAG, "Error closing resource for reading SSL certificate.", e, "initSDMPreferences()");
            throw new PreferencesException(e);
        }
    }

    public ConnectivityParameters getParameters() {
        return mParameters;
    }

    public void setParameters(ConnectivityParameters parameters) {
        // Only the field is replaced; the request manager is rebuilt from mParameters only by
        // setConnectivityParameters.
        this.mParameters = parameters;
    }

    /**
     * Writes the credentials and XSRF flag into the current parameters, then rebuilds the request
     * manager from them.
     */
    public void setConnectivityParameters(String username, String password, boolean isXSRFEnabled) {
        mParameters.setUserName(username);
        mParameters.setUserPassword(password);
        mParameters.enableXsrf(isXSRFEnabled);
        initSDMRequestManager();
    }

    private void initLogger() {
        mLogger = new Logger();
        mLogger.logToAndroid(true);
        mLogger.setLogLevel(Log.INFO);
    }

    /**
     * 
     * Starts a batch with the given dataService(they should be the same for the entire batch)
     * 
     * @param customBatchName
     * @param dataService
     */
    public void startBatch(String customBatchName, String dataService) {
        // The suffix is appended directly, so dataService must end with a slash: "/svc/" gives
        // "/svc/$batch", while "/svc" would give "/svc$batch".
        BatchRequest batch = new BatchRequest(dataService + "$batch");
        // The custom name travels as a header so the caller can match the batch response to this
        // batch.
        batch.getHeaders().put(GWPA_BATCH_ACTION, customBatchName);
        setBatchRequest(batch);

    }

    /**
     * Adds a retrieve request to the batch
     * 
     * @param query
     * @param customRequestName
     * @throws ConnectivityException
     */
    public void addRetrieveRequestToBatch(ODataQuery query, String customRequestName)
            throws ConnectivityException {
        IRequest sdmRequestDataGet = new BaseRequest();
        sdmRequestDataGet.setRequestMethod(IRequest.REQUEST_METHOD_GET);
        sdmRequestDataGet.setRequestUrl(query.getUrl());
        sdmRequestDataGet.getHeaders().put(GWPA_ACTION, customRequestName);
        // startBatch must run first; otherwise the stored batch is null and this call throws
        // NullPointerException.
        getBatchRequest().addRetrieveRequestToBatch(sdmRequestDataGet);
    }

    /**
     * Adds a request to changeset for the given url along with the HTTP method, contentType and body
     * 
     * @param query
     * @param method
     * @param contentType
     * @param url
     * @param body
     * @param customRequestName
     * @throws ConnectivityException
     */
    public void addRequestToChangeset(ODataQuery query, int method, String contentType, String url, byte[] body,
            String customRequestName) throws ConnectivityException {
        BaseRequest baseRequest = new BaseRequest();
        baseRequest.setRequestMethod(method);
        // A fresh map holds only Content-Type before gwpa-action is added. The request targets the
        // query, or the url argument when there is no query.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put(CONTENT_TYPE, contentType);
        baseRequest.setHeaders(headers);
        // For example, with a null query and url "Items(1)", the change-set request targets
        // "Items(1)".
        baseRequest.setRequestUrl(query != null ? query.getUrl() : url);
        baseRequest.setData(body);
        baseRequest.getHeaders().put(GWPA_ACTION, customRequestName);
        // Like retrieve requests, this needs a batch already started by startBatch.
        getBatchRequest().addRequestToChangeset(baseRequest);

    }

    /**
     * Executes the batch request
     * 
     * @param delegate
     * @throws MalformedURLException
     */
    @Override
    public void executeAsyncBatchRequest(INetListener delegate) throws MalformedURLException {
        BatchRequest batchRequest = getBatchRequest();
        // The listener receives the response for the batch as a whole.
        batchRequest.setListener(delegate);
        batchRequest.setPriority(IRequest.PRIORITY_HIGH);
        // Delegates run before the client and language headers are applied, so those two are added
        // last.
        for (ISDMConnectivityHelperDelegate connectivityHelperDelegate : delegates) {
            connectivityHelperDelegate.onBeforeSend(batchRequest, this);
        }
        if (sapClient != null) {
            SapClientHelperDelegateImpl sapClientHelperDelegate = new SapClientHelperDelegateImpl(this.sapClient);
            sapClientHelperDelegate.onBeforeSend(batchRequest, this);
        }
        if (sendLanguageHeader) {
            SapLanguageHelperDelegateImpl sapLanguageHelperDelegate = new SapLanguageHelperDelegateImpl();
            sapLanguageHelperDelegate.onBeforeSend(batchRequest, this);
        }
        // Sending does not clear the stored batch; a later add call without startBatch would add
        // to the batch already sent.
        mRequestManager.makeRequest(batchRequest);
    }

    public BatchRequest getBatchRequest() {
        return batchRequest;
    }

    public void setBatchRequest(BatchRequest batchRequest) {
        this.batchRequest = batchRequest;
    }

    @Override
    public void executeBasicAsyncRequest(ODataQuery query, INetListener delegate) throws MalformedURLException {
        // Same delegate sequence as the other send paths, with GET and no body.
        IRequest sdmRequest = new BaseRequest();
        sdmRequest.setListener(delegate);
        sdmRequest.setRequestUrl(query.getUrl());
        sdmRequest.setRequestMethod(IRequest.REQUEST_METHOD_GET);
        sdmRequest.setPriority(IRequest.PRIORITY_HIGH);
        for (ISDMConnectivityHelperDelegate connectivityHelperDelegate : delegates) {
            connectivityHelperDelegate.onBeforeSend(sdmRequest, this);
        }
        if (sapClient != null) {
            SapClientHelperDelegateImpl sapClientHelperDelegate = new SapClientHelperDelegateImpl(this.sapClient);
            sapClientHelperDelegate.onBeforeSend(sdmRequest, this);
        }
        if (sendLanguageHeader) {
            SapLanguageHelperDelegateImpl sapLanguageHelperDelegate = new SapLanguageHelperDelegateImpl();
            sapLanguageHelperDelegate.onBeforeSend(sdmRequest, this);
        }
        mRequestManager.makeRequest(sdmRequest);
    }

    @Override
    public synchronized SDMResponseWrapper executeBasicSyncRequest(ODataQuery query) throws MalformedURLException {
        // Blocks until onSuccess or onError stores a result and notifies lockObject; this helper
        // is its own listener here. wait releases the lock, which lets the callback enter its
        // synchronized block. Synchronous requests of several threads take turns, so each gets
        // its own result. An interrupt is reported as MalformedURLException.
        responseData = null;
        synchronized (lockObject) {
            try {
                // The helper passes itself as listener, so its own onSuccess or onError fills
                // responseData.
                executeBasicAsyncRequest(query, SDMConnectivityHelper.this);
                lockObject.wait();
            } catch (InterruptedException ie) {
                throw new MalformedURLException(ie.getLocalizedMessage());
            }
        }
        return responseData;
    }

    /**
     * Shared by the POST, PUT and DELETE methods, which differ only in method, body and headers.
     */
    private void executeAsyncRequest(ODataQuery query, String data, INetListener delegate, int method,
            Map<String, String> headers) throws MalformedURLException {
        IRequest sdmRequest = new BaseRequest();
        sdmRequest.setListener(delegate);
        sdmRequest.setRequestUrl(query.getUrl());
        sdmRequest.setRequestMethod(method);
        // only PUT and POST carry a body
        if ((method == IRequest.REQUEST_METHOD_PUT) || (method == IRequest.REQUEST_METHOD_POST)) {
            // PUT and POST need non-null data or this throws NullPointerException; bytes use the
            // platform default charset.
            sdmRequest.setData(data.getBytes());
        }
        sdmRequest.setPriority(IRequest.PRIORITY_HIGH);
        if (headers != null) {
            // The given map replaces the request's headers before the delegates run, so the
            // delegates act on the caller's map.
            sdmRequest.setHeaders(headers);
        }
        for (ISDMConnectivityHelperDelegate connectivityHelperDelegate : delegates) {
            connectivityHelperDelegate.onBeforeSend(sdmRequest, this);
        }
        if (sapClient != null) {
            SapClientHelperDelegateImpl sapClientHelperDelegate = new SapClientHelperDelegateImpl(this.sapClient);
            sapClientHelperDelegate.onBeforeSend(sdmRequest, this);
        }
        if (sendLanguageHeader) {
            SapLanguageHelperDelegateImpl sapLanguageHelperDelegate = new SapLanguageHelperDelegateImpl();
            sapLanguageHelperDelegate.onBeforeSend(sdmRequest, this);
        }
        mRequestManager.makeRequest(sdmRequest);
    }

    /**
     * Actual data sent with POST request may differ from the data originating from query object
     * 
     * @param query
     * @param data
     * @param delegate
     * @param headers
     * @throws MalformedURLException
     */
    public void executeAsyncPostRequest(ODataQuery query, String data, INetListener delegate,
            Map<String, String> headers) throws MalformedURLException {
        // Unlike executeAsyncCreateRequest, this lets the caller pass extra headers.
        executeAsyncRequest(query, data, delegate, IRequest.REQUEST_METHOD_POST, headers);
    }

    @Override
    public void executeAsyncUpdateRequest(ODataQuery query, String data, INetListener delegate)
            throws MalformedURLException {
        executeAsyncRequest(query, data, delegate, IRequest.REQUEST_METHOD_PUT, null);
    }

    @Override
    public void executeAsyncCreateRequest(ODataQuery query, String data, INetListener delegate)
            throws MalformedURLException {
        executeAsyncRequest(query, data, delegate, IRequest.REQUEST_METHOD_POST, null);
    }

    @Override
    public void executeAsyncDeleteRequest(ODataQuery query, INetListener delegate) throws MalformedURLException {
        // Null data is accepted here because DELETE never reads the body.
        executeAsyncRequest(query, null, delegate, IRequest.REQUEST_METHOD_DELETE, null);
    }

    public void executeAsyncCreateMediaLinkRequest(MediaLink mediaLink, byte[] media, INetListener delegate)
            throws MalformedURLException {
        IRequest sdmRequest = new BaseRequest();
        sdmRequest.setListener(delegate);
        sdmRequest.setRequestUrl(mediaLink.getQuery().getUrl());
        sdmRequest.setRequestMethod(IRequest.REQUEST_METHOD_POST);
        sdmRequest.getHeaders().put(CONTENT_TYPE, mediaLink.getContentType());
        // The Slug header is sent only when the media link has one.
        if (mediaLink.getSlug() != null) {
            sdmRequest.getHeaders().put("Slug", mediaLink.getSlug());
        }
        sdmRequest.setData(media);
        sdmRequest.setPriority(IRequest.PRIORITY_HIGH);
        for (ISDMConnectivityHelperDelegate connectivityHelperDelegate : delegates) {
            connectivityHelperDelegate.onBeforeSend(sdmRequest, this);
        }
        if (sapClient != null) {
            SapClientHelperDelegateImpl sapClientHelperDelegate = new SapClientHelperDelegateImpl(this.sapClient);
            sapClientHelperDelegate.onBeforeSend(sdmRequest, this);
        }
        if (sendLanguageHeader) {
            SapLanguageHelperDelegateImpl sapLanguageHelperDelegate = new SapLanguageHelperDelegateImpl();
            sapLanguageHelperDelegate.onBeforeSend(sdmRequest, this);
        }
        mRequestManager.makeRequest(sdmRequest);
    }

    public void executeAsyncUpdateMediaLinkRequest(MediaLink mediaLink, byte[] media, INetListener delegate)
            throws MalformedURLException {
        // Same as the create path but with PUT and no Slug header.
        IRequest sdmRequest = new BaseRequest();
        sdmRequest.setListener(delegate);
        sdmRequest.setRequestUrl(mediaLink.getQuery().getUrl());
        sdmRequest.setRequestMethod(IRequest.REQUEST_METHOD_PUT);
        sdmRequest.getHeaders().put(CONTENT_TYPE, mediaLink.getContentType());
        sdmRequest.setData(media);
        sdmRequest.setPriority(IRequest.PRIORITY_HIGH);
        for (ISDMConnectivityHelperDelegate connectivityHelperDelegate : delegates) {
            connectivityHelperDelegate.onBeforeSend(sdmRequest, this);
        }
        if (sapClient != null) {
            SapClientHelperDelegateImpl sapClientHelperDelegate = new SapClientHelperDelegateImpl(this.sapClient);
            sapClientHelperDelegate.onBeforeSend(sdmRequest, this);
        }
        if (sendLanguageHeader) {
            SapLanguageHelperDelegateImpl sapLanguageHelperDelegate = new SapLanguageHelperDelegateImpl();
            sapLanguageHelperDelegate.onBeforeSend(sdmRequest, this);
        }
        mRequestManager.makeRequest(sdmRequest);
    }

    public void executeAsyncDeleteMediaLinkRequest(MediaLink mediaLink, INetListener delegate)
            throws MalformedURLException {
        // Deletion of media uses the plain delete path on the media link's query.
        executeAsyncDeleteRequest(mediaLink.getQuery(), delegate);
    }

    @Override
    public void registerSDMConnectivityHelperDelegate(ISDMConnectivityHelperDelegate delegate) {
        // Duplicates are not rejected, and remove takes out only the first match.
        delegates.add(delegate);
    }

    @Override
    public void unregisterSDMConnectivityHelperDelegate(ISDMConnectivityHelperDelegate delegate) {
        delegates.remove(delegate);
    }

    @Override
    public RequestManager getRequestManager() {
        return mRequestManager;
    }

    @Override
    public Logger getLogger() {
        return mLogger;
    }

    @Override
    public String getLoggingTag() {
        return TAG;
    }

    /*
     * This method initiates a GET request and after this gets the CSRFData from response. After getting the
     * CSRFData the method returns that data.
     */
    @Override
    public CsrfData getCSRFData(String url) throws MalformedURLException {
        try {
            CsrfData csrfData = null;
            ODataQuery query = new ODataQuery(url);
            // No registered delegates run on this request; only the sap-client and language
            // delegates do.
            IRequest sdmRequest = new BaseRequest();
            // Here we create an INetListener for getting the CSRFData from the response
            CsrfDataResponseHandler csrfDataRequestDelegate = new CsrfDataResponseHandler();
            sdmRequest.setListener(csrfDataRequestDelegate);
            sdmRequest.setRequestUrl(query.getUrl());
            sdmRequest.setRequestMethod(IRequest.REQUEST_METHOD_GET);
            sdmRequest.setPriority(IRequest.PRIORITY_HIGH);
            if (sapClient != null) {
                SapClientHelperDelegateImpl sapClientHelperDelegate = new SapClientHelperDelegateImpl(this.sapClient);
                sapClientHelperDelegate.onBeforeSend(sdmRequest, this);
            }
            if (sendLanguageHeader) {
                SapLanguageHelperDelegateImpl sapLanguageHelperDelegate = new SapLanguageHelperDelegateImpl();
                sapLanguageHelperDelegate.onBeforeSend(sdmRequest, this);
            }
            mRequestManager.makeRequest(sdmRequest);
            // Polls the handler once per second for up to 60 checks, so it waits about a minute at
            // most; it returns null on error, on timeout or when interrupted.
            for (int waitTime = 0; waitTime < 60; waitTime++) {
                if (csrfDataRequestDelegate.getResponseStatus() == CsrfDataResponseHandler.ResponseStatus.FINISHED) {
                    csrfData = csrfDataRequestDelegate.getCsrfData();
                    break;
                } else if (csrfDataRequestDelegate.getResponseStatus() == CsrfDataResponseHandler.ResponseStatus.ERROR) {
                    break;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Thread.sleep clears the interrupt flag when it throws, and this break does
                    // not set it again.
                    break;
                }
            }
            return csrfData;
        } catch (MalformedURLException e) {
            throw e;
        }
    }

    @Override
    public void addCSRFDataToRequest(String url, IRequest request) throws MalformedURLException {
        // set csrf data in case it wasn't set
        if (csrfData == null) {
            // The result is only cached in the field; the url is used only for the fetch, and a
            // null result leads to another fetch on the next call.
            csrfData = getCSRFData(url);
        }
    }

    /**
     * Returns the Preferences
     * 
     * @return
     */
    public Preferences getPreferences() {
        return mPreferences;
    }

    public void setSAPClient(String sapClient) {
        this.sapClient = sapClient;
    }

    public void setSendLanguageHeader(boolean sendLanguageHeader) {
        this.sendLanguageHeader = sendLanguageHeader;
    }

    @Override
    public void onSuccess(IRequest request, IResponse response) {
        // Runs on the request manager's callback thread; the result is stored before the waiting
        // caller is woken.
        responseData = new SDMResponseWrapper(request, response, null, false);
        synchronized (lockObject) {
            lockObject.notify();
        }
    }

    @Override
    public void onError(IRequest request, IResponse response, IRequestStateElement errorStateElement) {
        // The failed flag is true here so the caller can tell an error from a success on one
        // wrapper type.
        responseData = new SDMResponseWrapper(request, response, errorStateElement, true);
        synchronized (lockObject) {
            lockObject.notify();
        }
    }

}
