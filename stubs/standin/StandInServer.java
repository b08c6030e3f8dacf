/*
 * Stand-in server: stands in for the back end the library talks to, which cannot be had here:
 * the Gateway OData V2 service ZSALESORDERXX_SRV (/sap/opu/odata/sap/ZSALESORDERXX_SRV/) and the
 * Gateway catalog service (/sap/opu/odata/IWFND/CATALOGSERVICE/BestMatchingService), with HTTP
 * Basic authentication, session cookies and CSRF tokens; the portal and SAML identity provider
 * logons (Logon); the mobile platform server (Platform); media resources (Media). Plain HTTP or
 * HTTPS. Loopback only; data in memory, seeded with a few sales orders, changes kept while it runs.
 */
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

/**
 * The stand-in server program. Run it with port, user and password (and a key store with its
 * password for HTTPS); tests start it in-process with {@link #start(int, String, String)} or
 * {@link #start(int, String, String, SSLContext)} and end it with {@link #stop()}.
 * <p>
 * Every request needs a session cookie ({@value #SESSION_COOKIE}) that an earlier authenticated
 * reply set, or what the {@link LoginMode} accepts on the Gateway paths (the platform paths take
 * Basic credentials). A GET or HEAD with "X-CSRF-Token: Fetch" gets the session's token in the
 * x-csrf-token reply header; every other method on a service must send that token. Over HTTPS a
 * client certificate is asked for (not required); the subject of one that was presented comes
 * back in the {@value #CLIENT_CERTIFICATE} reply header.
 */
public final class StandInServer {

	/** What gets a request without a session into the Gateway paths (service, catalog, media). */
	public enum LoginMode {
		/** Basic credentials (401 with a Basic challenge otherwise) or the portal's ticket. */
		BASIC,
		/** Only the portal's ticket (cookie MYSAPSSO2 from {@link StandInServer#getPortalUrl()}); Basic gets 401. */
		PORTAL,
		/** Only a session from the SAML logon; a GET without one is redirected (302) to the identity provider. */
		SAML
	}

	/** The path of the service root. */
	public static final String SERVICE_PATH = "/sap/opu/odata/sap/ZSALESORDERXX_SRV/";
	/** The path of the catalog service. */
	public static final String CATALOG_PATH = "/sap/opu/odata/IWFND/CATALOGSERVICE/";
	/** The path under which any POST is received and kept, without authentication (log and performance uploads). */
	public static final String UPLOADS_PATH = "/uploads/";
	static final String SESSION_COOKIE = "SAP_SESSIONID";
	/** The reply header naming the subject of the client certificate presented over HTTPS. */
	public static final String CLIENT_CERTIFICATE = "x-client-certificate";
	static final String REALM = "SAP NetWeaver Application Server";
	/** The one service the catalog knows: its technical name. */
	static final String TECHNICAL_SERVICE_NAME = "ZSALESORDERXX";

	/** What the server keeps per session. */
	static final class Session {
		volatile String csrfToken;
		/** The answer of the platform's last captcha challenge, until it is tried. */
		volatile String captchaAnswer;
	}

	private final HttpServer server;
	private final ExecutorService pool;
	private final String user;
	private final String password;
	private final ODataService service;
	private final Media media = new Media();
	private final Logon logon = new Logon(this);
	private final Platform platform = new Platform();
	private volatile LoginMode loginMode = LoginMode.BASIC;
	private volatile int technicalServiceVersion = 1;
	private final List<String> uploads = new CopyOnWriteArrayList<String>();
	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	private final SecureRandom random = new SecureRandom();

	private StandInServer(int port, String user, String password, SSLContext sslContext) throws IOException {
		this.user = user;
		this.password = password;
		try {
			service = new ODataService();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Cannot read the service metadata", e);
		}
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
		if (sslContext == null) {
			server = HttpServer.create(address, 0);
		} else {
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
				@Override
				public void configure(HttpsParameters params) {
					SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
					ssl.setWantClientAuth(true);
					params.setSSLParameters(ssl);
				}
			});
			server = https;
		}
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.createContext("/", this::exchange);
	}

	/**
	 * Starts a server on the loopback address.
	 *
	 * @param port the port, 0 for a free one
	 * @param user the user name Basic authentication accepts
	 * @param password the password Basic authentication accepts
	 */
	public static StandInServer start(int port, String user, String password) throws IOException {
		return start(port, user, password, null);
	}

	/**
	 * Starts a server on the loopback address, over HTTPS with the given context (its key
	 * managers give the server certificate, its trust managers judge client certificates), or
	 * over plain HTTP when it is null.
	 */
	public static StandInServer start(int port, String user, String password, SSLContext sslContext) throws IOException {
		StandInServer s = new StandInServer(port, user, password, sslContext);
		s.server.start();
		return s;
	}

	/**
	 * Arguments: port, user, password, and for HTTPS a PKCS12 key store and its password (the
	 * store gives the server key and the client certificates to trust). System properties
	 * standin.loginMode (BASIC, PORTAL, SAML) and standin.captcha (true) set the login mode and the
	 * registration captcha. Prints the service URL and serves until killed.
	 */
	public static void main(String[] args) throws IOException, GeneralSecurityException {
		if (args.length != 3 && args.length != 5) {
			System.err.println("Usage: java standin.StandInServer <port> <user> <password> [<keystore.p12> <keystore password>]");
			System.exit(2);
		}
		SSLContext ssl = null;
		if (args.length == 5) {
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(args[3])) {
				store.load(in, args[4].toCharArray());
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, args[4].toCharArray());
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(store);
			ssl = SSLContext.getInstance("TLS");
			ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		}
		StandInServer server = start(Integer.parseInt(args[0]), args[1], args[2], ssl);
		server.setLoginMode(LoginMode.valueOf(System.getProperty("standin.loginMode", "BASIC")));
		server.setRegistrationCaptcha(Boolean.getBoolean("standin.captcha"));
		System.out.println(server.getServiceUrl());
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** http(s)://localhost:PORT/sap/opu/odata/sap/ZSALESORDERXX_SRV/ */
	public String getServiceUrl() {
		return origin() + SERVICE_PATH;
	}

	/** http(s)://localhost:PORT/irj/portal: takes Basic credentials and sets the single sign-on cookie MYSAPSSO2. */
	public String getPortalUrl() {
		return origin() + Logon.PORTAL_PATH;
	}

	/** Sets the version of the service the catalog offers; 1 at start. */
	public void setTechnicalServiceVersion(int version) {
		technicalServiceVersion = version;
	}

	/** Chooses what gets a request without a session into the Gateway paths; BASIC at start. */
	public void setLoginMode(LoginMode mode) {
		loginMode = mode;
	}

	/**
	 * When set, a platform registration (POST .../Connections) first gets 401 with
	 * "WWW-Authenticate: CAPTCHA" and a sum to solve as body, and succeeds once the sum is sent
	 * in X-SUP-CAPTCHA-TEXT (with the session cookie of the challenge reply).
	 */
	public void setRegistrationCaptcha(boolean captcha) {
		platform.captcha = captcha;
	}

	/** The XML documents uploaded to /btx/{appId}/, oldest first. */
	public List<String> getUploadedTraces() {
		return platform.traces();
	}

	/** The bodies POSTed under /uploads/, oldest first. */
	public List<String> getUploads() {
		return new ArrayList<String>(uploads);
	}

	private String origin() {
		return (server instanceof HttpsServer ? "https" : "http") + "://localhost:" + getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	private void exchange(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			reply = serve(ex);
		} catch (Reply.Fault f) {
			reply = Writer.error(f.status, f.code, f.getMessage(), false);
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply = Writer.error(500, "INTERNAL_ERROR", String.valueOf(e), false);
		}
		if (ex instanceof HttpsExchange) {
			try {
				Certificate[] chain = ((HttpsExchange) ex).getSSLSession().getPeerCertificates();
				reply.header(CLIENT_CERTIFICATE, ((X509Certificate) chain[0]).getSubjectX500Principal().getName());
			} catch (SSLPeerUnverifiedException e) {
				// no client certificate
			}
		}
		try {
			for (Map.Entry<String, String> h : reply.headers.entrySet()) {
				ex.getResponseHeaders().set(h.getKey(), h.getValue());
			}
			boolean noBody = reply.body.length == 0 || "HEAD".equals(ex.getRequestMethod()) || reply.status == 204;
			ex.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
			if (!noBody) {
				ex.getResponseBody().write(reply.body);
			}
		} finally {
			ex.close();
		}
	}

	private Reply serve(HttpExchange ex) throws IOException {
		Headers headers = ex.getRequestHeaders();
		byte[] body = ex.getRequestBody().readAllBytes();
		String host = headers.getFirst("Host") != null ? headers.getFirst("Host") : "localhost:" + getPort();
		String origin = (ex instanceof HttpsExchange ? "https://" : "http://") + host;
		String rawPath = ex.getRequestURI().getRawPath();
		if (Logon.handles(rawPath)) {
			return logon.handle(ex.getRequestMethod(), origin, rawPath, ex.getRequestURI().getRawQuery(), headers, body);
		}
		if (rawPath.startsWith(UPLOADS_PATH) && ex.getRequestMethod().equals("POST")) {
			uploads.add(new String(body, StandardCharsets.UTF_8));
			return new Reply(201);
		}
		String prefix = "/";
		Platform.Target target = null;
		if (rawPath.startsWith(SERVICE_PATH) || (rawPath + "/").equals(SERVICE_PATH)) {
			prefix = SERVICE_PATH;
		} else if (rawPath.startsWith(CATALOG_PATH)) {
			prefix = CATALOG_PATH;
		} else if ((target = platform.target(rawPath)) != null) {
			prefix = target.root;
		}
		Call call = new Call(ex.getRequestMethod(), origin + prefix,
				rawPath.length() < prefix.length() ? "" : rawPath.substring(prefix.length()),
				ex.getRequestURI().getRawQuery(), headers, body);

		String sapClient = call.query.containsKey("sap-client") ? call.query.get("sap-client") : headers.getFirst("sap-client");
		Map<String, String> extra = new LinkedHashMap<String, String>();
		if (sapClient != null) {
			extra.put("sap-client", sapClient);
		}

		String sessionId = sessionId(headers);
		if (sessionId == null) {
			// the platform paths take Basic credentials whatever the login mode
			LoginMode mode = target != null ? LoginMode.BASIC : loginMode;
			if (!(mode == LoginMode.BASIC && basicValid(headers)) && !(mode != LoginMode.SAML && logon.ticketValid(headers))) {
				if (mode == LoginMode.SAML && (call.method.equals("GET") || call.method.equals("HEAD"))) {
					return logon.redirect(rawPath, ex.getRequestURI().getRawQuery());
				}
				return Writer.error(401, "UNAUTHORIZED", mode == LoginMode.BASIC ? "Logon failed: valid user credentials are required"
						: "Logon failed: log on through the " + (mode == LoginMode.PORTAL ? "portal" : "identity provider") + " first",
						call.json()).header("WWW-Authenticate", "Basic realm=\"" + REALM + "\"");
			}
			sessionId = newSession();
			extra.put("Set-Cookie", SESSION_COOKIE + "=" + sessionId + "; path=/; HttpOnly");
		}
		Session session = sessions.get(sessionId);
		String csrf = headers.getFirst("X-CSRF-Token");
		Reply reply;
		if (target != null && target.kind != Platform.Kind.CONNECTIONS && !platform.admits(target, headers)) {
			reply = Writer.error(403, "FORBIDDEN", "Requires " + Platform.APPCID + " of a registered connection of application "
					+ target.appId, call.json());
		} else if (target != null && target.kind != Platform.Kind.SERVICE) {
			reply = platform.handle(target, call, session);
		} else if (call.method.equals("GET") || call.method.equals("HEAD")) {
			if ("Fetch".equalsIgnoreCase(csrf)) {
				synchronized (session) {
					if (session.csrfToken == null) {
						session.csrfToken = token(16);
					}
				}
				extra.put("x-csrf-token", session.csrfToken);
			}
			reply = route(call, prefix, target);
		} else if (csrf == null || !csrf.equals(session.csrfToken)) {
			reply = Writer.error(403, "CSRF_TOKEN", "CSRF token validation failed", call.json())
					.header("x-csrf-token", "Required");
		} else {
			reply = route(call, prefix, target);
		}
		reply.headers.putAll(extra);
		return reply;
	}

	private Reply route(Call call, String prefix, Platform.Target target) {
		if (prefix.equals(SERVICE_PATH) || target != null) {
			return Media.handles(call.path) ? media.handle(call) : service.handle(call);
		} else if (prefix.equals(CATALOG_PATH)) {
			if (platform.connection(call.headers) != null) {
				// requests through the platform (registered X-SUP-APPCID) reach only its paths
				return Writer.error(404, "RESOURCE_NOT_FOUND", "The platform serves no catalog", call.json());
			}
			return catalog(call);
		}
		return Writer.error(404, "RESOURCE_NOT_FOUND", "No service at " + call.path, call.json());
	}

	/**
	 * BestMatchingService?TechnicalServiceName='X'&TechnicalServiceVersionMin=n&TechnicalServiceVersionMax=m:
	 * the URL and version of the known service when name and version range fit it.
	 */
	private Reply catalog(Call call) {
		boolean json = call.json();
		if (!call.path.equals("BestMatchingService")) {
			return Writer.error(404, "RESOURCE_NOT_FOUND", "Resource not found for segment '" + call.path + "'", json);
		}
		String name = call.query.get("TechnicalServiceName");
		int min;
		int max;
		try {
			min = Integer.parseInt(call.query.get("TechnicalServiceVersionMin").trim());
			max = Integer.parseInt(call.query.get("TechnicalServiceVersionMax").trim());
		} catch (RuntimeException e) {
			return Writer.error(400, "INVALID_OPTION", "TechnicalServiceVersionMin and TechnicalServiceVersionMax must be numbers", json);
		}
		name = name == null ? "" : Store.unquote(name);
		if (!name.equals(TECHNICAL_SERVICE_NAME) || min > technicalServiceVersion || max < technicalServiceVersion) {
			return Writer.error(404, "SERVICE_NOT_FOUND", "No service " + name + " with a version from " + min + " to " + max, json);
		}
		String serviceUrl = call.base.substring(0, call.base.length() - CATALOG_PATH.length()) + SERVICE_PATH;
		Map<String, String> properties = new LinkedHashMap<String, String>();
		properties.put("ID", String.format("%s_%04d", TECHNICAL_SERVICE_NAME, technicalServiceVersion));
		properties.put("TechnicalServiceName", TECHNICAL_SERVICE_NAME);
		properties.put("TechnicalServiceVersion", String.valueOf(technicalServiceVersion));
		properties.put("ServiceUrl", serviceUrl);
		return new Writer(service.store, call.base, json).plainEntry(call.base + "BestMatchingService", "CATALOGSERVICE.Service",
				properties);
	}

	/** The id of a known session the request's cookies name, or null. */
	private String sessionId(Headers headers) {
		for (String id : cookies(headers, SESSION_COOKIE)) {
			if (sessions.containsKey(id)) {
				return id;
			}
		}
		return null;
	}

	/** The values of all cookies of the given name the request carries. */
	static List<String> cookies(Headers headers, String name) {
		List<String> values = new ArrayList<String>();
		if (headers.get("Cookie") != null) {
			for (String line : headers.get("Cookie")) {
				for (String cookie : line.split(";")) {
					String[] pair = cookie.trim().split("=", 2);
					if (pair.length == 2 && pair[0].equals(name)) {
						values.add(pair[1].trim());
					}
				}
			}
		}
		return values;
	}

	/** Opens a session and returns its id, the value of the session cookie. */
	String newSession() {
		String id = token(24);
		// Sessions stay until the server stops, so neither a session nor its CSRF token ever
		// expires, unlike a real Gateway session, which ends after a period of inactivity.
		sessions.put(id, new Session());
		return id;
	}

	/** True when user name and password are the configured ones. */
	boolean credentialsValid(String name, String secret) {
		return user.equals(name) && password.equals(secret);
	}

	/** True when the request carries Basic credentials of the configured user. */
	boolean basicValid(Headers headers) {
		String auth = headers.getFirst("Authorization");
		if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
			return false;
		}
		try {
			String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
			return pair.equals(user + ":" + password);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	String token(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}
}
