/*
 * Builds one HttpURLConnection per makeRequest call and turns the reply into an Apache
 * HttpResponse whose body is fully read into memory. Callers set the method and extra headers on
 * the factory first. makeRequest merges them through requestHeaders with the route headers,
 * credentials, language, CSRF token and route cookies, then writes any body and copies the reply
 * headers. Set-Cookie values go back into the shared route through keepCookies, and readBody reads
 * the body. The connection in flight is published in mConnection so close can disconnect it from
 * another thread; finally clears it and disconnects.
 */
package com.sap.mobile.lib.request;

import android.util.Base64;

import com.sap.mobile.lib.configuration.IPreferences;
import com.sap.mobile.lib.configuration.PreferencesException;
import com.sap.mobile.lib.supportability.ILogger;
import com.sap.smd.e2e.trace.bustrans.BusTransXmlWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * Sends one HTTP request at a time for a connection handler and gives back the whole reply. Each
 * request carries the headers set on the factory, the headers and cookies of the server's
 * {@link SUPRoute} (cookies the server sets are kept there), the Basic credentials and language
 * of the {@link ConnectivityParameters}, and, while XSRF is enabled, "X-CSRF-Token: Fetch" on
 * reads and the stored token on modifying requests. Timeouts and proxy come from the
 * preferences; HTTPS is checked by {@link HttpsTrustManager}.
 */
public class ConnectionFactory {

	private static final String TAG = "Connectivity";
	private static final String CSRF_TOKEN = "X-CSRF-Token";

	private final ILogger mLogger;
	private final IRequestManager mRequestManager;
	private final IPreferences mPreferences;
	/**
	 * Caller headers, kept across requests until clearHeaders and sent in insertion order. A
	 * caller header wins over a route or parameter header of the same name, compared ignoring
	 * case.
	 */
	private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();
	/**
	 * Used by every following makeRequest until it is changed; starts as GET.
	 */
	private String mMethod = "GET";
	/**
	 * Volatile so close, called from another thread, sees the connection makeRequest is using;
	 * null while no request runs.
	 */
	private volatile HttpURLConnection mConnection;

	public ConnectionFactory(ILogger logger, IRequestManager requestManager, IPreferences preferences) {
		this.mLogger = logger;
		this.mRequestManager = requestManager;
		this.mPreferences = preferences;
	}

	public void clearHeaders() {
		mHeaders.clear();
	}

	/**
	 * Any value other than the four IRequest constants throws and leaves the previous method in
	 * place.
	 */
	public void setRequestMethod(int method) {
		switch (method) {
		case IRequest.REQUEST_METHOD_GET:
			mMethod = "GET";
			break;
		case IRequest.REQUEST_METHOD_POST:
			mMethod = "POST";
			break;
		case IRequest.REQUEST_METHOD_PUT:
			mMethod = "PUT";
			break;
		case IRequest.REQUEST_METHOD_DELETE:
			mMethod = "DELETE";
			break;
		default:
			throw new IllegalArgumentException("Unknown request method " + method);
		}
	}

	public void setConnectionHeader(String name, String value) {
		// Replaces an earlier value only for exactly the same name; names differing only in case
		// stay as separate entries.
		mHeaders.put(name, value);
	}

	/**
	 * Aborts the request in progress, if any.
	 */
	public void close() {
		// Read once into a local, so the finally of makeRequest setting the field to null between
		// the check and the call cannot cause a NullPointerException.
		HttpURLConnection connection = mConnection;
		if (connection != null) {
			connection.disconnect();
		}
	}

	/**
	 * Runs synchronously and returns the reply with its whole body. A connect or read timeout is
	 * rethrown as ConnectTimeoutException with the original as its cause, and other I/O failures
	 * propagate. An HTTP error status is not thrown; it comes back as the response status.
	 */
	public HttpResponse makeRequest(String url, byte[] body) throws IOException {
		// Set before the URL is parsed, so the static is updated even when the URL turns out to be
		// malformed.
		BaseRequest.HostURL = url;
		URL target = new URL(url);
		// Routes are keyed by scheme, host and port, so all requests to one server share its
		// headers and cookie jar.
		SUPRoute route = RouteManager.getRoute(url);
		HttpURLConnection connection = (HttpURLConnection) openConnection(target);
		mConnection = connection;
		try {
			// A new socket factory is built for every HTTPS request, so certificates changed in
			// the parameters take effect on the next call.
			if (connection instanceof HttpsURLConnection) {
				((HttpsURLConnection) connection).setSSLSocketFactory(createSSLContext().getSocketFactory());
			}
			connection.setRequestMethod(mMethod);
			// A missing preference, or one that cannot be read, gives null and leaves the
			// connection's own default timeout in place.
			Integer timeout = getInt(IPreferences.CONNECTIVITY_CONNTIMEOUT);
			if (timeout != null) {
				connection.setConnectTimeout(timeout);
			}
			timeout = getInt(IPreferences.CONNECTIVITY_SCONNTIMEOUT);
			if (timeout != null) {
				connection.setReadTimeout(timeout);
			}
			// Parameters of another type are replaced by a blank object, so no credentials or
			// language are sent and redirects are not followed.
			IConnectivityParameters parameters = mRequestManager.getConnectivityParameters();
			ConnectivityParameters connectivityParameters = parameters instanceof ConnectivityParameters
					? (ConnectivityParameters) parameters : new ConnectivityParameters();
			connection.setInstanceFollowRedirects(connectivityParameters.isAutoRedirectEnabled());

			Map<String, String> headers = requestHeaders(route, connectivityParameters, target.getPath());
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}

			// Taken before the body is written, so the traced interval covers the upload, the
			// server's time and the download.
			long firstByteSent = System.currentTimeMillis();
			// A body is written only for POST and PUT; a body passed with GET or DELETE is
			// ignored.
			if (body != null && ("POST".equals(mMethod) || "PUT".equals(mMethod))) {
				connection.setDoOutput(true);
				// Not streamed: in streaming mode the body of a 401 reply (a captcha challenge) cannot be read.
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}
			// Sends the request if nothing has been written yet and blocks until the status line
			// arrives.
			int status = connection.getResponseCode();
			BasicHttpResponse response = new BasicHttpResponse(new BasicStatusLine(new ProtocolVersion("HTTP", 1, 1),
					status, connection.getResponseMessage() == null ? "" : connection.getResponseMessage()));
			String name;
			// Index 0 is the status line, so the loop starts at 1. It ends only when both key and
			// value are null, so an entry that has a value but no key is skipped rather than
			// ending the loop.
			for (int i = 1; (name = connection.getHeaderFieldKey(i)) != null || connection.getHeaderField(i) != null; i++) {
				if (name == null) {
					continue;
				}
				String value = connection.getHeaderField(i);
				response.addHeader(name, value);
				// The name is compared ignoring case because servers may send it in any case; each
				// Set-Cookie line is stored separately.
				if ("Set-Cookie".equalsIgnoreCase(name)) {
					keepCookies(route, target, value);
				}
			}
			// readBody reads the error stream for status 400 and above, so an error reply still
			// carries its body.
			ByteArrayEntity entity = new ByteArrayEntity(readBody(connection, status));
			entity.setContentType(connection.getContentType());
			response.setEntity(entity);
			// Both timing headers are epoch milliseconds and are added only while business
			// transaction tracing is running.
			if (BusTransXmlWriter.getInstance().isBusinessTransactionTracingStarted()) {
				response.addHeader("BTXW_firstByteSent", String.valueOf(firstByteSent));
				response.addHeader("BTXW_lastByteReceived", String.valueOf(System.currentTimeMillis()));
			}
			return response;
		} catch (SocketTimeoutException e) {
			ConnectTimeoutException timeout = new ConnectTimeoutException(e.getMessage());
			timeout.initCause(e);
			throw timeout;
		} finally {
			// Cleared before disconnect so a later close does not touch a finished connection;
			// this runs on success and on failure.
			mConnection = null;
			connection.disconnect();
		}
	}

	/**
	 * Priority, highest first: caller headers, then route headers, then Basic auth,
	 * Accept-Language and the CSRF token, each added only when no header of that name exists yet,
	 * ignoring case. Cookie is rebuilt from the caller's Cookie value followed by every unexpired
	 * jar cookie whose path is a prefix of the request path, joined by "; ". Example: caller "a=1"
	 * and a jar cookie b=2 with path "/" on request path "/sap" give "a=1; b=2".
	 */
	private Map<String, String> requestHeaders(SUPRoute route, ConnectivityParameters parameters, String path) {
		Map<String, String> headers = new LinkedHashMap<String, String>(mHeaders);
		// The caller's Cookie header is taken out so it is merged with the jar cookies instead of
		// replacing them.
		String requestCookie = removeHeader(headers, "Cookie");
		// Locks the route as its synchronized setheaders and removeHeader do, so the map is not
		// changed while it is iterated.
		synchronized (route) {
			for (Map.Entry<String, Object> header : route.supRoute.entrySet()) {
				// Only String values are sent. A route Cookie header is never copied, because
				// cookies come from the jar only.
				if (header.getValue() instanceof String && !"Cookie".equalsIgnoreCase(header.getKey())
						&& findHeader(headers, header.getKey()) == null) {
					headers.put(header.getKey(), (String) header.getValue());
				}
			}
		}
		String userName = parameters.getUserName();
		if (userName != null && userName.length() > 0 && findHeader(headers, "Authorization") == null) {
			// A null password becomes empty, giving "user:".
			String credentials = userName + ":" + (parameters.getUserPassword() == null ? "" : parameters.getUserPassword());
			headers.put("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
		}
		String language = parameters.getLanguage();
		if (language != null && language.length() > 0 && findHeader(headers, "Accept-Language") == null) {
			headers.put("Accept-Language", language);
		}
		if (ConnectivityParameters.isXcsrfEnabled && findHeader(headers, CSRF_TOKEN) == null) {
			// A GET asks the server for a token; other methods send the last stored token, or no
			// header while none is stored.
			if ("GET".equals(mMethod)) {
				headers.put(CSRF_TOKEN, "Fetch");
			} else if (BaseRequest.xsrfToken != null) {
				headers.put(CSRF_TOKEN, BaseRequest.xsrfToken);
			}
		}
		StringBuilder cookies = new StringBuilder(requestCookie == null ? "" : requestCookie);
		Date now = new Date();
		for (Cookie cookie : route.cookieJar.getCookies()) {
			// A cookie without an expiry date never counts as expired. Domain is not checked here
			// because the route already fixes the server.
			if (!cookie.isExpired(now) && (cookie.getPath() == null || path.startsWith(cookie.getPath()))) {
				cookies.append(cookies.length() == 0 ? "" : "; ").append(cookie.getName()).append('=').append(cookie.getValue());
			}
		}
		if (cookies.length() > 0) {
			headers.put("Cookie", cookies.toString());
		}
		return headers;
	}

	/**
	 * Linear scan that ignores case and returns the first match in insertion order, or null.
	 */
	private static String findHeader(Map<String, String> headers, String name) {
		for (Map.Entry<String, String> header : headers.entrySet()) {
			if (header.getKey().equalsIgnoreCase(name)) {
				return header.getValue();
			}
		}
		return null;
	}

	/**
	 * Removes every entry whose name matches ignoring case and returns the value of the last one
	 * removed, or null. The keys are copied to an array first, so removing entries does not break
	 * the iteration.
	 */
	private static String removeHeader(Map<String, String> headers, String name) {
		String value = null;
		for (String key : headers.keySet().toArray(new String[0])) {
			if (key.equalsIgnoreCase(name)) {
				value = headers.remove(key);
			}
		}
		return value;
	}

	/**
	 * Stores each cookie of one Set-Cookie value in the route's jar, with the domain defaulting to
	 * the request host and the path to "/". A Max-Age of zero or more sets the expiry to now plus
	 * that many seconds, so Max-Age 0 makes the jar drop the old cookie of that name and path
	 * without keeping the new one. Without Max-Age HttpCookie reports -1 and the cookie gets no
	 * expiry. A value HttpCookie cannot parse is logged and skipped without failing the request.
	 */
	private void keepCookies(SUPRoute route, URL target, String setCookie) {
		try {
			for (HttpCookie httpCookie : HttpCookie.parse(setCookie)) {
				BasicClientCookie cookie = new BasicClientCookie(httpCookie.getName(), httpCookie.getValue());
				cookie.setDomain(httpCookie.getDomain() == null ? target.getHost() : httpCookie.getDomain());
				cookie.setPath(httpCookie.getPath() == null ? "/" : httpCookie.getPath());
				if (httpCookie.getMaxAge() >= 0) {
					cookie.setExpiryDate(new Date(System.currentTimeMillis() + httpCookie.getMaxAge() * 1000));
				}
				route.cookieJar.addCookie(cookie);
			}
		} catch (IllegalArgumentException e) {
			mLogger.w(TAG, "Ignoring cookie that cannot be parsed: " + setCookie);
		}
	}

	/**
	 * A proxy is used only when the host preference is non-empty, the port is set and the target
	 * host is not bypassed. Otherwise NO_PROXY makes the connection ignore any system proxy.
	 */
	private java.net.URLConnection openConnection(URL target) throws IOException {
		String proxyHost = getString(IPreferences.CONNECTIVITY_PROXY_HOST);
		Integer proxyPort = getInt(IPreferences.CONNECTIVITY_PROXY_PORT);
		if (proxyHost != null && proxyHost.length() > 0 && proxyPort != null && !isBypassed(target.getHost())) {
			return target.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));
		}
		return target.openConnection(Proxy.NO_PROXY);
	}

	/**
	 * The bypass preference is "true" for all hosts or a list of hosts, a leading "*" matching any
	 * prefix.
	 */
	private boolean isBypassed(String host) {
		String bypass = getString(IPreferences.BYPASS_PROXY);
		if (bypass == null) {
			return false;
		}
		if ("true".equalsIgnoreCase(bypass.trim())) {
			return true;
		}
		// Entries are split on commas, semicolons, pipes or whitespace. Example:
		// "*.intra;localhost" matches "srv.intra" by suffix and "LOCALHOST" by equality ignoring
		// case.
		for (String entry : bypass.split("[,;|\\s]+")) {
			if (entry.length() > 0 && (entry.equalsIgnoreCase(host)
					|| (entry.startsWith("*") && host.toLowerCase().endsWith(entry.substring(1).toLowerCase())))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * When server certificates are set, the default trust manager factory is initialised over that
	 * key store and its managers go to HttpsTrustManager; otherwise HttpsTrustManager gets null.
	 * The same object is installed as both key manager and trust manager. Security errors are
	 * wrapped in SSLException, so callers handle only IOException.
	 */
	private SSLContext createSSLContext() throws IOException {
		try {
			TrustManager[] trustManagers = null;
			IConnectivityParameters parameters = mRequestManager.getConnectivityParameters();
			KeyStore certificates = parameters instanceof ConnectivityParameters
					? ((ConnectivityParameters) parameters).getServerCertificates() : null;
			if (certificates != null) {
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init(certificates);
				trustManagers = factory.getTrustManagers();
			}
			HttpsTrustManager trustManager = new HttpsTrustManager(trustManagers);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(new KeyManager[] { trustManager }, new TrustManager[] { trustManager }, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new SSLException(e);
		}
	}

	/**
	 * Reads the chosen stream to its end in 4 KB blocks. getErrorStream can return null when there
	 * is no body, and that yields an empty array.
	 */
	private static byte[] readBody(HttpURLConnection connection, int status) throws IOException {
		InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				body.write(buffer, 0, read);
			}
			in.close();
		}
		return body.toByteArray();
	}

	/**
	 * Gives null when there are no preferences or the key cannot be read, so callers treat a
	 * failure like an unset value; getInt follows the same rule.
	 */
	private String getString(String key) {
		try {
			return mPreferences == null ? null : mPreferences.getStringPreference(key);
		} catch (PreferencesException e) {
			return null;
		}
	}

	private Integer getInt(String key) {
		try {
			return mPreferences == null ? null : mPreferences.getIntPreference(key);
		} catch (PreferencesException e) {
			return null;
		}
	}
}
