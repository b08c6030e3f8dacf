package com.sap.gwpa.proxy.connectivity.authenticators;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.sap.gwpa.proxy.ODataQuery;
import com.sap.gwpa.proxy.connectivity.ConnectivitySettings;
import com.sap.gwpa.proxy.connectivity.CredentialsData;
import com.sap.gwpa.proxy.connectivity.DataVaultHelper;
import com.sap.gwpa.proxy.connectivity.ProxyData;
import com.sap.gwpa.proxy.connectivity.SDMConnectivityHelper;
import com.sap.gwpa.proxy.connectivity.SUPHelper;
import com.sap.gwpa.proxy.connectivity.SUPHelperException;
import com.sap.mobile.lib.configuration.PreferencesException;
import com.sap.mobile.lib.request.INetListener;
import com.sap.mobile.lib.request.IRequest;
import com.sap.mobile.lib.request.IRequestStateElement;
import com.sap.mobile.lib.request.IResponse;
import com.sap.mobile.lib.supportability.Logger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;

/**
 * Implementation of the IAuthenticator interface for Basic Authentication. It will be used not only
 * for Basic Authentication, but for SUP mode as well, as the latter uses the former to send requests to SUP.
 */
public class UsernamePasswordAuthenticator implements IAuthenticator, INetListener {

    private static final String TAG = "UsernamePasswordAuthenticator";

    /** Locking object to be notified on completion of the authentication request. */
    protected Object lockObject = new Object();

    /** Username used to call the service. */
    protected String username;
    /** Password used to call the service. */
    protected String password;

    /** Flag indicating whether the current authentication challenge is the first one. */
    private boolean isFirstAuthenticationChallenge;

    /** The generated response data from the auth sign up */
    protected String resultData;

    private String SAPClient;

    /** Logger to be used */
    protected Logger logger;

    /**Encapsulates all the necessary logic fro interacting with SUP/SMP */
    private SDMConnectivityHelper connectivityHelper;

    private Context context;
    /** Password used to access the data vault */
    private String vaultPassword;
    /** Salt used to access the data vault */
    private String vaultSalt;

    /**
     * Basic constructor.
     * 
     * @param aUsername
     *            The user name, or empty to use the credentials saved in the data vault.
     * @param aPassword
     *            The password, or empty to use the credentials saved in the data vault.
     * @param context
     *            The application context.
     * @param vaultPassword
     *            Password used to access the data vault.
     * @param vaultSalt
     *            Salt used to access the data vault.
     * @throws AuthenticatingException
     */
    public UsernamePasswordAuthenticator(String aUsername, String aPassword, Context context, String vaultPassword,
	    String vaultSalt) throws AuthenticatingException {
	this(aUsername, aPassword, context, vaultPassword, vaultSalt, null, null);
    }

    public UsernamePasswordAuthenticator(String aUsername, String aPassword, Context context, String vaultPassword,
	    String vaultSalt, int[] certId, ProxyData proxyData) throws AuthenticatingException {
	this.initAuthenticatorLogger();
	this.context = context;
	this.vaultPassword = vaultPassword;
	this.vaultSalt = vaultSalt;
	try {
	    this.connectivityHelper = new SDMConnectivityHelper(context, certId, proxyData);
	    // In SUP mode the credentials come from the SUP registration flow. Otherwise they come
	    // from the arguments or the vault.
	    if (ConnectivitySettings.getInstance().isSUPMode()) {
		connectivityHelper.setConnectivityParameters(aUsername, aPassword, true);
		this.activateSUPConnection(aUsername, aPassword);
	    } else {
		this.loadCredentials(aUsername, aPassword);
	    }
	} catch (SUPHelperException e) {
	    // SUPHelperException and PreferencesException are both wrapped, so callers only deal with
	    // AuthenticatingException.
	    throw new AuthenticatingException(e.getLocalizedMessage(), e);
	} catch (PreferencesException e) {
	    throw new AuthenticatingException(e.getLocalizedMessage(), e);
	}

    }

    /**
     * @see com.sap.gwpa.proxy.connectivity.authenticators.IAuthenticator#authenticate(com.sap.gwpa.proxy.ODataQuery)
     *      This method will call the run service/authentication call based on the current query passed.
     * @return the result of the asynchronous authentication call.
     */
    public String authenticate(ODataQuery query) throws AuthenticatingException {
	try {
	    // Both fields are reset on every call, so each query gets its own first challenge and
	    // never returns data from an earlier call.
	    resultData = null;
	    isFirstAuthenticationChallenge = true;
	    synchronized (this.lockObject) {
		try {
		    // The request is started while lockObject is held, so the callback's notify, which
		    // needs the same monitor, can only run once wait below has released it.
		    connectivityHelper.executeBasicAsyncRequest(query, this);
		    // Block the calling thread and wait for the server
		    // response.
		    this.lockObject.wait();
		} catch (InterruptedException e) {
		    throw new AuthenticatingException(e.getLocalizedMessage(), e);
		}
	    }
	} catch (MalformedURLException e) {
	    throw new AuthenticatingException(e.getLocalizedMessage(), e);
	}
	// returning processed data
	return resultData;
    }

    /**
     * Sets the Sap Client needed for authentication.
     * 
     * @param SAPClient
     *            the client string.
     */
    public void setSAPClient(String SAPClient) {
	this.SAPClient = SAPClient;
	// The helper keeps its own copy, so the client must be set through this method for requests to
	// carry it.
	this.connectivityHelper.setSAPClient(SAPClient);
    }

    /**
     * Get the value of the Sap Client.
     * 
     * @return The sap Client.
     */
    public String getSAPClient() {
	return this.SAPClient;
    }

    /**
     * Gets the connectivity helper.
     * 
     * @return The connectivity helper used to send requests.
     */
    public SDMConnectivityHelper getConnectivityHelper() {
	return this.connectivityHelper;
    }

    private void activateSUPConnection(String aUsername, String aPassword) throws SUPHelperException {
	DataVaultHelper dataVaultHelper = DataVaultHelper.getInstance(context);
	ConnectivitySettings settings = ConnectivitySettings.getInstance();
	// The connection to SUP can only be performed when SUP is enabled and configured.
	SUPHelper.setConnectionProfile(context, settings.getSUPHost(), settings.getSUPPort(), settings.getDomain(),
		settings.getSUPAppID(), settings.getSUPSecurityConfiguration(), settings.getSUPFarmID(),
		settings.getSupUrlSuffix(), this.connectivityHelper.getRequestManager());
	// Registration and saving to the vault only happen when both values are non-empty. Otherwise
	// username and password stay null.
	if (!SUPHelper.isUserRegistered()) {
	    if (!TextUtils.isEmpty(aUsername) && !TextUtils.isEmpty(aPassword)) {
		SUPHelper.registerUser();
		CredentialsData credentials = new CredentialsData(aUsername, aPassword);
		dataVaultHelper.saveUserCredentials(credentials, vaultPassword, vaultSalt);
		this.username = aUsername;
		this.password = aPassword;
	    }
	} else {
	    try {
		if (dataVaultHelper.isCredentialsSaved(vaultPassword, vaultSalt)) {
		    CredentialsData userCredentialsFromDataVault = dataVaultHelper.getUserCredentialsFromDataVault(
			    vaultPassword, vaultSalt);
		    this.username = userCredentialsFromDataVault.getUsername();
		    this.password = userCredentialsFromDataVault.getPassword();
		} else {
		    // SUP unregistration needed in case data vault has failed.
		    // Because of the error in the data vault the credentials were not entered in it
		    // the next time SUP registration will fail since the credentials are
		    // already entered.
		    SUPHelper.unregisterUser();
		    if (!TextUtils.isEmpty(aUsername) && !TextUtils.isEmpty(aPassword)) {
			SUPHelper.registerUser();
			CredentialsData credentials = new CredentialsData(aUsername, aPassword);
			dataVaultHelper.saveUserCredentials(credentials, vaultPassword, vaultSalt);
			this.username = aUsername;
			this.password = aPassword;
		    }
		}

	    } catch (SUPHelperException e) {
		// There was an error in the data vault, the current connection is not valid.
		logger.e(TAG, "Failed to retrieve user name and password from the data vault");
		throw e;
	    }
	}

    }

    private void loadCredentials(String aUsername, String aPassword) throws SUPHelperException {
	DataVaultHelper dataVaultHelper = DataVaultHelper.getInstance(this.context);
	// The arguments are stored first so they remain in effect when the vault holds nothing or
	// returns null.
	this.username = aUsername;
	this.password = aPassword;
	// In case a user name and /or password was passed directly use those credentials
	if (!TextUtils.isEmpty(aUsername) && !TextUtils.isEmpty(aPassword)) {
	    try {
		CredentialsData credentials = new CredentialsData(aUsername, aPassword);
		dataVaultHelper.saveUserCredentials(credentials, vaultPassword, vaultSalt);
	    } catch (SUPHelperException e) {
		logger.e(TAG, "Error saving credentials to vault. " + e.getLocalizedMessage());
		throw e;
	    }
	} else {
	    try {
		if (dataVaultHelper.isCredentialsSaved(vaultPassword, vaultSalt)) {
		    CredentialsData credentials = dataVaultHelper.getUserCredentialsFromDataVault(vaultPassword,
			    vaultSalt);
		    if (credentials != null) {
			this.username = credentials.getUsername();
			this.password = credentials.getPassword();
		    }
		}

	    } catch (SUPHelperException e) {
		// There was an error in the data vault, the current connection is not valid.
		logger.e(TAG, "Error loading credentials to vault. " + e.getLocalizedMessage());
		throw e;
	    }
	}
    }

    /**
     * @see com.sap.mobile.lib.request.INetListener#onSuccess(com.sap.mobile.lib.request.IRequest,
     *      com.sap.mobile.lib.request.IResponse)
     */
    public void onSuccess(IRequest aRequest, IResponse aResponse) {
	// A null response still notifies the waiting thread, and authenticate then returns null.
	if (aResponse == null) {
	    this.resultData = null;
	    logger.e(TAG, "Failed to authenticate. The resopnse is null");
	} else {
	    try {
		resultData = EntityUtils.toString(aResponse.getEntity(), "UTF-8");
	    } catch (ParseException e) {
		logger.e(TAG, "Error while parsing the authentication response");
		resultData = null;
	    } catch (IOException e) {
		logger.e(TAG, "Failed to receive the authentication response data");
		resultData = null;
	    }
	}
	// Notify the parent thread.
	synchronized (this.lockObject) {
	    // notify is issued even after a parse or IO failure, so authenticate returns null instead
	    // of blocking.
	    this.lockObject.notify();
	}
    }

    /**
     * @see com.sap.mobile.lib.request.INetListener#onError(com.sap.mobile.lib.request.IRequest,
     *      com.sap.mobile.lib.request.IResponse,
     *      com.sap.mobile.lib.request.IRequestStateElement)
     */
    public void onError(IRequest aRequest, IResponse aResponse, IRequestStateElement aRequestStateElement) {
	// Reset the result value.
	this.resultData = null;
	// Determine the error code.
	int errorcode = aRequestStateElement.getErrorCode();
	String emessage = "";
	switch (errorcode) {
	case 1:
	    int statusCode = aRequestStateElement.getHttpStatusCode();
	    if (statusCode == 301 || statusCode == 302 || statusCode == 307) {
		// On a successful redirect this returns without notify, so the thread in authenticate
		// keeps waiting for the response to the re-sent request.
		if (handleRedirectResponse(aRequest, aResponse)) {
		    // If the response data could be handled and the request was re-sent, return without
		    // notifying the parent thread, since it might be waiting
		    // for another response.
		    return;
		}
	    }
	    break;
	case 2:
	case 3:
	case 5:
	    break;
	case 4:
	    // Only the first challenge of an authenticate call is answered with the stored
	    // credentials. A second code 4 falls through to clearing the vault (and unregistering in
	    // SUP mode) rather than retrying forever.
	    if (isFirstAuthenticationChallenge) {
		// Executes the flow to handle the authentication challenge, and don't notify the parent
		// thread if authentication challenge was handled.
		isFirstAuthenticationChallenge = false;
		// If the retry could not be sent, fall through so the saved credentials are cleared and
		// the waiting thread is notified.
		if (handleAuthenticationChallenge(aRequest)) {
		    return;
		}
	    }
	    try {
		clearAuthenticationData();
	    } catch (AuthenticatingException e) {
		logger.e(TAG, "Error while clearing authentication data");
	    }
	    break;
	default:
	    // Logging the unexpected error code.
	    if (emessage.length() == 0) {
		emessage = "Library error: unknown value in RequestStateElement.getErrorCode()";
		logger.e(TAG, emessage);
	    }
	}

	// A transport exception takes precedence, and the response body is only examined when there is
	// none.
	Exception e = aRequestStateElement.getException();
	if (e != null) {
	    String messageString = "Error in making login request. \n" + e.toString();
	    logger.e(TAG, messageString);
	} else if (aResponse != null) {
	    try {
		String responseString = "";
		String response = EntityUtils.toString(aResponse.getEntity(), "UTF-8");
		// Without DOTALL a match stays within one line. The loop keeps the last match, and an
		// empty string is logged when nothing matches.
		Pattern pattern = Pattern.compile("<message.*>(.*)</message>");
		Matcher matcher = pattern.matcher(response);
		while (matcher.find()) {
		    responseString = matcher.group(1);
		}
		logger.e(TAG, responseString);
	    } catch (ParseException e1) {
		logger.e(TAG, e1.getLocalizedMessage());
	    } catch (IOException e2) {
		logger.e(TAG, e2.getLocalizedMessage());
	    }
	}

	// Notify the parent thread in all other cases.
	synchronized (this.lockObject) {
	    // Every path that does not re-send a request reaches this notify, leaving resultData null.
	    this.lockObject.notify();
	}

    }

    private boolean handleAuthenticationChallenge(IRequest aRequest) {
	boolean challengeAnswered = false;
	// Re-send the failed request with the stored credentials.
	connectivityHelper.setConnectivityParameters(username, password, false);
	try {
	    ODataQuery query = new ODataQuery(aRequest.getRequestUrl());
	    logger.i(TAG, "Responding to authentication challenge...");
	    connectivityHelper.executeBasicAsyncRequest(query, this);
	    challengeAnswered = true;
	} catch (MalformedURLException e) {
	    logger.e(TAG, "Error sending reponse for authentication challenge " + e.getLocalizedMessage());
	}
	return challengeAnswered;
    }

    /**
     * Handle the header Location in a response to service call and perform API call for the URL specified in
     * Location.
     * 
     * @param aRequest
     *            The request that has received the response.
     * @param aResponse
     *            The received response.
     * @return True if the response could be handled.
     */
    protected boolean handleRedirectResponse(IRequest aRequest, IResponse aResponse) {
	boolean redirected = false;
	Header locationHeader = aResponse.getFirstHeader("Location");
	if (locationHeader != null) {
	    String locationHeaderValue = locationHeader.getValue();
	    if (locationHeaderValue.startsWith("/")) {
		// A relative location is resolved against the protocol, host and port of the previous request.
		try {
		    URL previousRequestURL = new URL(aRequest.getRequestUrl());
		    String portStr = "";
		    if (previousRequestURL.getPort() != -1) {
			portStr = ":" + previousRequestURL.getPort();
		    }
		    locationHeaderValue = String.format("%s://%s%s%s", previousRequestURL.getProtocol(),
			    previousRequestURL.getHost(), portStr, locationHeaderValue);
		} catch (MalformedURLException e) {
		    logger.e(TAG, "Cannot parse URL string " + aRequest.getRequestUrl() + " for redirect.");
		    // Nothing was re-sent, so the caller goes on to notify the waiting thread.
		    return redirected; // redirection failed! return false.
		}
	    }
	    // Update the configuration so that there is no subsequent automatic redirect and authentication.
	    connectivityHelper.setConnectivityParameters(null, null, false);
	    try {
		ODataQuery query = new ODataQuery(locationHeaderValue);
		logger.i(TAG, "Performing redirection...");
		connectivityHelper.executeBasicAsyncRequest(query, this);
		redirected = true;
	    } catch (MalformedURLException e) {
		logger.e(TAG, "Cannot parse URL string " + locationHeaderValue + " for redirect.");
	    }
	}
	return redirected;
    }

    /**
     * Initialize the logger that will log information about the authentication.
     */
    private void initAuthenticatorLogger() {
	this.logger = new Logger();
	this.logger.logToAndroid(true);
	this.logger.setLogLevel(Log.INFO);
    }

    /**
     * @see IAuthenticator#clearAuthenticationData()
     */
    public void clearAuthenticationData() throws AuthenticatingException {
	// Clear the data vault.
	try {
	    // The vault is cleared first, and if that throws, SUP unregistration is not attempted.
	    DataVaultHelper dataVaultHelper = DataVaultHelper.getInstance(context);
	    dataVaultHelper.deleteCredentials(vaultPassword, vaultSalt);
	} catch (SUPHelperException e) {
	    throw new AuthenticatingException(e.getLocalizedMessage(), e);
	}
	// Clear the SUP database.
	if (ConnectivitySettings.getInstance().isSUPMode()) {
	    try {
		SUPHelper.unregisterUser();
	    } catch (SUPHelperException e) {
		throw new AuthenticatingException(e.getLocalizedMessage(), e);
	    }
	}
    }

}
