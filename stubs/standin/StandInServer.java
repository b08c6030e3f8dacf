/*
 * Stand-in server: stands in for the back end the library talks to, which cannot be had here:
 * the Gateway OData V2 service ZSALESORDERXX_SRV (/sap/opu/odata/sap/ZSALESORDERXX_SRV/) and the
 * Gateway catalog service (/sap/opu/odata/IWFND/CATALOGSERVICE/BestMatchingService), with HTTP
 * Basic authentication, session cookies and CSRF tokens. Loopback only; data in memory, seeded
 * with a few sales orders, changes kept while it runs.
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;

/**
 * The stand-in server program. Run it with port, user and password; tests start it in-process
 * with {@link #start(int, String, String)} and end it with {@link #stop()}.
 * <p>
 * Every request needs valid Basic credentials or a session cookie ({@value #SESSION_COOKIE})
 * that an earlier authenticated reply set. A GET or HEAD with "X-CSRF-Token: Fetch" gets the
 * session's token in the x-csrf-token reply header; every other method must send that token.
 */
public final class StandInServer {

	/** The path of the service root. */
	public static final String SERVICE_PATH = "/sap/opu/odata/sap/ZSALESORDERXX_SRV/";
	/** The path of the catalog service. */
	public static final String CATALOG_PATH = "/sap/opu/odata/IWFND/CATALOGSERVICE/";
	static final String SESSION_COOKIE = "SAP_SESSIONID";
	static final String REALM = "SAP NetWeaver Application Server";
	/** The one service the catalog knows: its technical name and version. */
	static final String TECHNICAL_SERVICE_NAME = "ZSALESORDERXX";
	static final int TECHNICAL_SERVICE_VERSION = 1;

	/** What the server keeps per session. */
	private static final class Session {
		volatile String csrfToken;
	}

	private final HttpServer server;
	private final ExecutorService pool;
	private final String user;
	private final String password;
	private final ODataService service;
	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	private final SecureRandom random = new SecureRandom();

	private StandInServer(int port, String user, String password) throws IOException {
		this.user = user;
		this.password = password;
		try {
			service = new ODataService();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Cannot read the service metadata", e);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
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
		StandInServer s = new StandInServer(port, user, password);
		s.server.start();
		return s;
	}

	/** Arguments: port, user, password. Prints the service URL and serves until killed. */
	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			System.err.println("Usage: java standin.StandInServer <port> <user> <password>");
			System.exit(2);
		}
		System.out.println(start(Integer.parseInt(args[0]), args[1], args[2]).getServiceUrl());
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** http://localhost:PORT/sap/opu/odata/sap/ZSALESORDERXX_SRV/ */
	public String getServiceUrl() {
		return "http://localhost:" + getPort() + SERVICE_PATH;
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
		String prefix = "/";
		if (rawPath.startsWith(SERVICE_PATH) || (rawPath + "/").equals(SERVICE_PATH)) {
			prefix = SERVICE_PATH;
		} else if (rawPath.startsWith(CATALOG_PATH)) {
			prefix = CATALOG_PATH;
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
			if (!basicValid(headers)) {
				return Writer.error(401, "UNAUTHORIZED", "Logon failed: valid user credentials are required", call.json())
						.header("WWW-Authenticate", "Basic realm=\"" + REALM + "\"");
			}
			sessionId = token(24);
			sessions.put(sessionId, new Session());
			extra.put("Set-Cookie", SESSION_COOKIE + "=" + sessionId + "; path=/; HttpOnly");
		}
		Session session = sessions.get(sessionId);
		String csrf = headers.getFirst("X-CSRF-Token");
		Reply reply;
		if (call.method.equals("GET") || call.method.equals("HEAD")) {
			if ("Fetch".equalsIgnoreCase(csrf)) {
				synchronized (session) {
					if (session.csrfToken == null) {
						session.csrfToken = token(16);
					}
				}
				extra.put("x-csrf-token", session.csrfToken);
			}
			reply = route(call, prefix);
		} else if (csrf == null || !csrf.equals(session.csrfToken)) {
			reply = Writer.error(403, "CSRF_TOKEN", "CSRF token validation failed", call.json())
					.header("x-csrf-token", "Required");
		} else {
			reply = route(call, prefix);
		}
		reply.headers.putAll(extra);
		return reply;
	}

	private Reply route(Call call, String prefix) {
		if (prefix.equals(SERVICE_PATH)) {
			return service.handle(call);
		} else if (prefix.equals(CATALOG_PATH)) {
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
		if (!name.equals(TECHNICAL_SERVICE_NAME) || min > TECHNICAL_SERVICE_VERSION || max < TECHNICAL_SERVICE_VERSION) {
			return Writer.error(404, "SERVICE_NOT_FOUND", "No service " + name + " with a version from " + min + " to " + max, json);
		}
		String serviceUrl = call.base.substring(0, call.base.length() - CATALOG_PATH.length()) + SERVICE_PATH;
		Map<String, String> properties = new LinkedHashMap<String, String>();
		properties.put("ID", String.format("%s_%04d", TECHNICAL_SERVICE_NAME, TECHNICAL_SERVICE_VERSION));
		properties.put("TechnicalServiceName", TECHNICAL_SERVICE_NAME);
		properties.put("TechnicalServiceVersion", String.valueOf(TECHNICAL_SERVICE_VERSION));
		properties.put("ServiceUrl", serviceUrl);
		return new Writer(service.store, call.base, json).plainEntry(call.base + "BestMatchingService", "CATALOGSERVICE.Service",
				properties);
	}

	/** The id of a known session the request's cookies name, or null. */
	private String sessionId(Headers headers) {
		List<String> cookies = headers.get("Cookie");
		if (cookies != null) {
			for (String line : cookies) {
				for (String cookie : line.split(";")) {
					String[] pair = cookie.trim().split("=", 2);
					if (pair.length == 2 && pair[0].equals(SESSION_COOKIE) && sessions.containsKey(pair[1].trim())) {
						return pair[1].trim();
					}
				}
			}
		}
		return null;
	}

	/** True when the request carries Basic credentials of the configured user. */
	private boolean basicValid(Headers headers) {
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

	private String token(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}
}
