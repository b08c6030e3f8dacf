/*
 * Drives RequestManager end to end through SDMConnectivityHelper against a StandInServer on a free
 * local port, with small com.sun HttpServer instances acting as a proxy or a redirector. Each test
 * calls connect to start the server and build the helper, then sends requests through get, which
 * blocks on Replies until the listener callback arrives, so the tests run in sequence although the
 * requests are asynchronous. The process-wide state the manager keeps (offline flag, listeners,
 * database, encryption key) is reset in tearDown. The offline test also reads the persistence
 * layer directly to count queued rows.
 */
package com.sap.mobile.lib.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sap.gwpa.proxy.ODataQuery;
import com.sap.gwpa.proxy.connectivity.ProxyData;
import com.sap.gwpa.proxy.connectivity.SDMConnectivityHelper;
import com.sap.mobile.lib.configuration.IPreferences;
import com.sap.mobile.lib.persistence.EncryptionKeyManager;
import com.sap.mobile.lib.persistence.PersistenceException;
import com.sap.mobile.lib.persistence.PersistenceManagerImpl;
import com.sap.mobile.lib.persistence.dao.model.RequestSchema;
import com.sap.mobile.lib.supportability.Logger;
import com.sap.performance.android.lib.PerformanceAgentImpl;
import com.sap.performance.android.lib.intervals.MeasurementInterval;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.HttpResponse;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {

	/**
	 * Robolectric supplies the application context that the helper and the persistence and key
	 * classes take.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * One recorder per test instance receives every async reply of that test, so replies must be
	 * taken in the order they are expected, or a later assertion reads the wrong one.
	 */
	private final Replies replies = new Replies();
	/**
	 * Set by connect and checked for null in tearDown, because some tests never call connect and
	 * leave both unset.
	 */
	private StandInServer server;
	private SDMConnectivityHelper helper;

	/** Records each callback: request, response, state. */
	static class Replies implements INetListener {
		/**
		 * Each element is {request, response, state}; state is null only for success, which is how
		 * tests tell success from error by checking index 2.
		 */
		final LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<Object[]>();

		@Override
		public void onSuccess(IRequest request, IResponse response) {
			queue.add(new Object[] { request, response, null });
		}

		@Override
		public void onError(IRequest request, IResponse response, IRequestStateElement state) {
			queue.add(new Object[] { request, response, state });
		}

		Object[] next() throws InterruptedException {
			// A timeout after 20 seconds yields null, and the assertion turns it into a failure
			// instead of a hang.
			Object[] reply = queue.poll(20, TimeUnit.SECONDS);
			assertNotNull("no reply", reply);
			return reply;
		}
	}

	/**
	 * Offline mode, its listener, the challenge listeners, the encryption key and the open database
	 * are static: each test leaves the process online and without them.
	 */
	@After
	public void tearDown() throws Exception {
		if (helper != null) {
			helper.getRequestManager().terminate();
		}
		if (server != null) {
			server.stop();
		}
		setStatic(RequestManager.class, "isOffline", false);
		setStatic(RequestManager.class, "iNetListener", null);
		// Closing through a new PersistenceManagerImpl closes the shared database before its
		// static helper is cleared; clearing the field alone would leave it open.
		new PersistenceManagerImpl(context, null).close();
		setStatic(PersistenceManagerImpl.class, "dbHelper", null);
		setStatic(EncryptionKeyManager.class, "encryptionKey", null);
		// This listener is a public static field, so it is cleared directly instead of through
		// reflection.
		RequestManager.authenticationListener = null;
		HttpsTrustManager.setTrustManagerListener(null);
		HttpsTrustManager.setClientCertificateListener(null);
		HttpsTrustManager.s_oLastClientCertInfo = null;
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		// getDeclaredField looks only at the named class, not its superclasses, so a wrong class
		// or name throws NoSuchFieldException and fails tearDown.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private static KeyStore store(String name) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		// Key stores are classpath resources under /standin/; the store password and the key
		// password are the same literal, which serverContext and the client certificate listener
		// both rely on.
		try (InputStream in = RequestManagerTest.class.getResourceAsStream("/standin/" + name)) {
			store.load(in, "standin".toCharArray());
		}
		return store;
	}

	private static SSLContext serverContext() throws Exception {
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// The same store supplies the server's key and the certificates it trusts, so a client
		// certificate is checked against the entries of server.p12.
		keys.init(store("server.p12"), "standin".toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(store("server.p12"));
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		return ssl;
	}

	private RequestManager connect(SSLContext ssl, ProxyData proxy, String user, String password) throws Exception {
		// Port 0 lets the server pick a free port; the two strings are the credentials it accepts,
		// which tests later answer with BasicCredetials.
		server = StandInServer.start(0, "demo", "secret", ssl);
		helper = new SDMConnectivityHelper(context, null, proxy);
		// Null user and password leave the first request without credentials, which the challenge
		// tests depend on.
		helper.setConnectivityParameters(user, password, true);
		return helper.getRequestManager();
	}

	private Object[] get(String path) throws Exception {
		// The path is appended to the service root, so an empty path addresses the service
		// document; the call then blocks for the single reply this request produces.
		helper.executeBasicAsyncRequest(new ODataQuery(server.getServiceUrl() + path), replies);
		return replies.next();
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Polls up to 100 times every 100 ms, about ten seconds; the last call repeats the check
		// so that a timeout fails an assertion instead of passing silently.
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}

	private static HttpChannelListeners.IAuthenticationChallengeListner credentials(final List<String> asked,
			final HttpChannelListeners.ICredential answer) {
		return new HttpChannelListeners.IAuthenticationChallengeListner() {
			@Override
			public HttpChannelListeners.ICredential OnAuthenticationFailed(HttpChannelListeners.Authenticationschema schema,
					HttpResponse response) {
				// One entry per challenge, as scheme, realm and status: a Basic 401 with realm R
				// becomes "Basic R 401"; tests then compare the list's size or content.
				asked.add(schema.getSchemeName() + " " + schema.getRealm() + " " + response.getStatusLine().getStatusCode());
				// A null answer declines the challenge.
				return answer;
			}
		};
	}

	@Test
	public void httpsAsksTheListenersForServerTrustClientCertificateAndCredentials() throws Exception {
		// With no listeners set, the first request ends in an error state with code 3, in contrast
		// to the success later in the test.
		RequestManager manager = connect(serverContext(), null, null, null);
		assertEquals(3, ((IRequestStateElement) get("")[2]).getErrorCode());

		final List<String> asked = new ArrayList<String>();
		manager.setSSLChallengeListener(new HttpChannelListeners.ISSLChallengeListener() {
			@Override
			public boolean isServerTrusted(X509Certificate[] chain) {
				// Records the subject of the leaf certificate; returning true accepts the chain.
				asked.add(chain[0].getSubjectX500Principal().getName());
				return true;
			}
		});
		final KeyStore client = store("client.p12");
		manager.setMutualSSLChallengeListener(new HttpChannelListeners.IMutualSSLChallengeListener() {
			@Override
			public HttpsTrustManager.HttpsClientCertInfo getClientCertificate() {
				try {
					return new HttpsTrustManager.HttpsClientCertInfo((X509Certificate) client.getCertificate("client"),
							(PrivateKey) client.getKey("client", "standin".toCharArray()));
				} catch (Exception e) {
					// The interface method declares no checked exceptions, so key store failures
					// are rethrown unchecked.
					throw new IllegalStateException(e);
				}
			}
		});
		RequestManager.setAuthenticationChallengeListener(credentials(asked, new HttpChannelListeners.BasicCredetials("demo", "secret")));
		Object[] reply = get("SOHeaders('1')");
		assertNull(reply[2]);
		HttpResponse response = (HttpResponse) reply[1];
		assertEquals(200, response.getStatusLine().getStatusCode());
		// The server echoes the subject of the client certificate it received in a header; asked
		// starting with the server subject shows that trust is asked before credentials.
		assertTrue(response.getFirstHeader(StandInServer.CLIENT_CERTIFICATE).getValue().startsWith("CN=Stand-in client,"));
		assertTrue(asked.toString(), asked.get(0).startsWith("CN=localhost"));
		assertTrue(asked.toString(), asked.contains("Basic SAP NetWeaver Application Server 401"));
	}

	@Test
	public void unansweredServerAndProxyChallengesAreReportedOnce() throws Exception {
		// The proxy answers every request with 407 and a Basic proxy challenge, so no request sent
		// through it ever reaches the service.
		HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		proxy.createContext("/", exchange -> {
			exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
			exchange.sendResponseHeaders(407, -1);
			exchange.close();
		});
		proxy.start();
		try {
			connect(null, new ProxyData("127.0.0.1", proxy.getAddress().getPort(), "none"), null, null);
			assertEquals(407, ((IRequestStateElement) get("")[2]).getHttpStatusCode());

			// Declined: the server's 401 is reported, the request is not retried.
			List<String> asked = new ArrayList<String>();
			RequestManager.setAuthenticationChallengeListener(credentials(asked, null));
			// Bypassing the proxy for localhost lets the next request reach StandInServer directly
			// and meet its 401.
			helper.getPreferences().setStringPreference(IPreferences.BYPASS_PROXY, "localhost");
			assertEquals(4, ((IRequestStateElement) get("")[2]).getErrorCode());
			assertEquals("[Basic SAP NetWeaver Application Server 401]", asked.toString());

			// No listener: each 407 is reported and the handler goes on with the next request.
			RequestManager.authenticationListener = null;
			// Setting the bypass back to none sends requests through the 407 proxy again.
			helper.getPreferences().setStringPreference(IPreferences.BYPASS_PROXY, "none");
			// Two requests are queued back to back, this one and the SOItems one below; each must
			// yield its own 407, and the 300 ms poll checks that no third reply follows.
			helper.executeBasicAsyncRequest(new ODataQuery(server.getServiceUrl()), replies);
			assertEquals(407, ((IRequestStateElement) get("SOItems")[2]).getHttpStatusCode());
			assertEquals(407, ((IRequestStateElement) replies.next()[2]).getHttpStatusCode());
			assertNull(replies.queue.poll(300, TimeUnit.MILLISECONDS));
		} finally {
			// The proxy host preference is reset so that later tests do not inherit the proxy.
			helper.getPreferences().resetPreference(IPreferences.CONNECTIVITY_PROXY_HOST);
			proxy.stop(0);
		}
	}

	@Test
	public void eachCredentialSendsItsOwnValueAndRejectedOnesAreReportedAfterOneRetry() throws Exception {
		connect(null, null, null, null);
		List<String> asked = new ArrayList<String>();
		HttpChannelListeners.ICredential demo = new HttpChannelListeners.BasicCredetials("demo", "secret");
		// Rejected credentials: the listener is asked once, then the 401 is reported.
		RequestManager.setAuthenticationChallengeListener(credentials(asked, new HttpChannelListeners.BasicCredetials("demo", "wrong")));
		assertEquals(4, ((IRequestStateElement) get("")[2]).getErrorCode());
		assertEquals(1, asked.size());
		// Credentials made before others send their own user and password, or cookie.
		RequestManager.setAuthenticationChallengeListener(credentials(asked, demo));
		// asked now holds two entries, one from each listener.
		assertNull(get("")[2]);

		// The route of the service URL holds the session cookie from the successful login and the
		// Authorization header; clearing both makes the next request meet a challenge again.
		SUPRoute route = RouteManager.getRoute(server.getServiceUrl());
		Cookie session = route.cookieJar.getCookies().get(0);
		route.cookieJar.clear();
		route.removeHeader("Authorization");
		HttpChannelListeners.ICredential cookie = new HttpChannelListeners.CookieCredetials(session);
		new HttpChannelListeners.CookieCredetials(new BasicClientCookie(session.getName(), "ended"));
		RequestManager.setAuthenticationChallengeListener(credentials(asked, cookie));
		// The cookie credential alone must pass the challenge, and asked grows to three, one entry
		// per listener asked.
		assertNull(get("SOItems")[2]);
		assertEquals(3, asked.size());
	}

	@Test
	public void a307IsFollowedOnceToItsLocation() throws Exception {
		connect(null, null, "demo", "secret");
		// A Vector, because the HttpServer handler thread adds entries while the test thread reads
		// them.
		final List<String> hits = new Vector<String>();
		final HttpServer redirects = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		final String base = "http://127.0.0.1:";
		redirects.createContext("/", exchange -> {
			hits.add(exchange.getRequestURI().getPath());
			// /order redirects to a real entity on StandInServer; any other path redirects to
			// /again on this server, so /again points at itself.
			exchange.getResponseHeaders().add("Location", exchange.getRequestURI().getPath().equals("/order")
					? server.getServiceUrl() + "SOHeaders('1')" : base + redirects.getAddress().getPort() + "/again");
			exchange.sendResponseHeaders(307, -1);
			exchange.close();
		});
		redirects.start();
		try {
			helper.executeBasicAsyncRequest(new ODataQuery(base + redirects.getAddress().getPort() + "/order"), replies);
			// The first 307 is followed to the service, and the 200 from there is delivered.
			assertEquals(200, ((HttpResponse) replies.next()[1]).getStatusLine().getStatusCode());
			// A 307 to the 307 is reported.
			helper.executeBasicAsyncRequest(new ODataQuery(base + redirects.getAddress().getPort() + "/again"), replies);
			assertEquals(307, ((IRequestStateElement) replies.next()[2]).getHttpStatusCode());
			// /again is requested twice, once as sent and once as a followed redirect; the second
			// 307 is then reported instead of followed.
			assertEquals("[/order, /again, /again]", hits.toString());
		} finally {
			redirects.stop(0);
		}
	}

	@Test
	public void performanceLoggingWritesTheMeasuredIntervalOfARequest() throws Exception {
		RequestManager manager = connect(null, null, "demo", "secret");
		manager.enablePerformanceLogging();
		assertNull(get("SOHeaders('1')")[2]);
		// The readings are logged after the reply arrives, so the test waits for that line before
		// inspecting the interval.
		await(() -> helper.getLogger().toString().contains("RR-Readings:"));
		MeasurementInterval interval = PerformanceAgentImpl.getInstance().getInterval("makeRequest-E2E");
		// By the time its readings are logged the end-to-end interval has stopped, and its
		// description follows the P/PERF: RR-Headers: prefix verbatim.
		assertEquals(false, interval.isRunning());
		assertTrue(helper.getLogger().toString().contains("P/PERF: RR-Headers:" + interval.getIntervalDescriptionAsString()));
	}

	@Test
	public void sendLogPostsTheLogWhenAHandlerTakesIt() throws Exception {
		RequestManager manager = connect(null, null, "demo", "secret");
		assertNull(get("")[2]);
		// Snapshot taken before sendLog; the upload must begin with this text, though more lines
		// may follow it.
		String log = helper.getLogger().toString();
		// The upload URL replaces the service path segment with the uploads path on the same
		// server.
		manager.sendLog(server.getServiceUrl().replace(StandInServer.SERVICE_PATH, StandInServer.UPLOADS_PATH) + "log");
		assertNull(get("SOHeaders('1')")[2]);
		// Uploads are recorded on the server thread, so the test polls until exactly one is
		// present.
		await(() -> server.getUploads().size() == 1);
		assertTrue(server.getUploads().get(0).startsWith(log));
	}

	/** The rows of the offline queue of the URL's server that wait to be sent. */
	private int waiting(String url) throws Exception {
		try {
			// The table name is wrapped in square brackets, and only rows in the NOT_PROCESSED
			// state are counted.
			List<?> rows = new PersistenceManagerImpl(context, new Logger()).getEntry(
					new RequestSchema("[" + RequestManager.getTableName(url) + "]", null, null, "NOT_PROCESSED"), null);
			// A null result counts as zero rows.
			return rows == null ? 0 : rows.size();
		} catch (PersistenceException noTableYet) {
			return 0;
		}
	}

	private void post(String url, String id) throws Exception {
		Map<String, String> json = new HashMap<String, String>();
		json.put("Content-Type", "application/json");
		// The id is pasted into the JSON body as is, so callers pass plain digit strings; the map
		// carries the Content-Type header.
		helper.executeAsyncPostRequest(new ODataQuery(url), "{\"OrderId\":\"" + id + "\",\"Currency\":\"EUR\"}", null, json);
	}

	@Test
	public void theRouteStoreIsKnownByTheTextOfItsName() throws Exception {
		// The encryption key is loaded or created before any store is opened, as the offline test
		// also does.
		EncryptionKeyManager.getEncryptionKey(context);
		// Getting the route registers it; the stored key below has no trailing slash, unlike the
		// URL given here.
		RouteManager.getRoute("http://localhost:2/");
		// new String gives an instance other than the interned literal, so the test passes only if
		// the name is matched by its text and not by reference.
		DBWrapper routes = new DBWrapper(new Logger(), context, new String("ROUTE_MANAGER"));
		routes.persistRouteManager();
		assertTrue(routes.readRoutes().containsKey("http://localhost:2"));
	}

	@Test
	public void offlineChangesWaitInTheStoreUntilThePendingRequestProcessorSendsThem() throws Exception {
		EncryptionKeyManager.getEncryptionKey(context);
		RequestManager manager = connect(null, null, "demo", "secret");
		// The manager listener receives replies to requests replayed from the offline queue, which
		// no get call waits for.
		manager.setListener(replies);
		final String orders = server.getServiceUrl() + "SOHeaders";
		// The port is kept so that the restarted server answers at the URL the queued rows point
		// to.
		int port = server.getPort();
		get("");
		// With the server down, the four posts cannot be delivered and wait as NOT_PROCESSED rows.
		server.stop();
		final String[] ids = { "7", "8", "9", "10" };
		for (String id : ids) {
			post(orders, id);
		}
		await(() -> waiting(orders) == ids.length);

		server = StandInServer.start(port, "demo", "secret");
		get("");
		manager.setListener(replies);
		// Opened on the same table the queue uses, so each replayed row can be seen to leave it.
		final DBWrapper store = new DBWrapper(new Logger(), context, RequestManager.getTableName(orders));
		for (int i = 0; i < ids.length; i++) {
			// Each queued post is replayed once and answered 201 at the orders URL; its row, found
			// by blob id, must then disappear.
			Object[] sent = replies.next();
			assertEquals(201, ((HttpResponse) sent[1]).getStatusLine().getStatusCode());
			final IRequest request = (IRequest) sent[0];
			assertEquals(orders, request.getRequestUrl());
			await(() -> !store.isRequestInserted(request.getBlobId()));
		}
		// No further reply within 500 ms shows that nothing was sent twice.
		assertNull(replies.queue.poll(500, TimeUnit.MILLISECONDS));
		for (String id : ids) {
			// Every replayed order can now be read back by its key.
			assertNull(get("SOHeaders('" + id + "')")[2]);
		}

		// Nothing listens on port 1 here, so this post stays queued.
		final String unreachable = "http://localhost:1/sap/opu/odata/sap/ZSALESORDERXX_SRV/SOHeaders";
		post(unreachable, "8");
		await(() -> waiting(unreachable) == 1);
		// clearPendingRequests drops the waiting row without sending it.
		manager.clearPendingRequests(new Logger(), context);
		assertEquals(0, waiting(unreachable));
	}
}
