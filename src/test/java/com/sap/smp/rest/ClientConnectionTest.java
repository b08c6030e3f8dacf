package com.sap.smp.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.mobile.lib.configuration.Preferences;
import com.sap.mobile.lib.request.ConnectivityParameters;
import com.sap.mobile.lib.request.RequestManager;
import com.sap.mobile.lib.request.RouteManager;
import com.sap.mobile.lib.sdmconnectivity.SDMRequestManager;
import com.sap.mobile.lib.supportability.Logger;
import com.sap.mobile.lib.supportability.SDMLogger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ClientConnectionTest {

	/**
	 * Used to register, as the expected value of the d:ApplicationId setting, and inside the
	 * platform URLs the tests build.
	 */
	private static final String APP_ID = "com.selraro.salesorderxx";
	private StandInServer server;
	private RequestManager requestManager;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start(0, "demo", "secret");
	}

	@After
	public void tearDown() {
		for (String header : new String[] { "X-SUP-APPCID", "X-SUP-Domain", "X-SUP-SC" }) {
			RouteManager.getRoute(host()).removeHeader(header);
		}
		if (requestManager != null) {
			requestManager.terminate();
		}
		server.stop();
	}

	private String host() {
		return "http://localhost:" + server.getPort();
	}

	private static ConnectivityParameters credentials(String password) {
		ConnectivityParameters parameters = new ConnectivityParameters();
		parameters.setUserName("demo");
		parameters.setUserPassword(password);
		return parameters;
	}

	/** A connection over a RequestManager logging on with the password, its profile set for the stand-in. */
	private ClientConnection connection(String password) {
		// A test may build several connections, and only the latest manager stays in the field, so
		// the earlier one is terminated here where tearDown could no longer reach it.
		if (requestManager != null) {
			requestManager.terminate();
		}
		Logger logger = new Logger();
		requestManager = new RequestManager(logger, new Preferences(RuntimeEnvironment.getApplication(), logger), credentials(password), 1);
		ClientConnection connection = new ClientConnection(RuntimeEnvironment.getApplication(), APP_ID, "default", "SSO", requestManager);
		connection.setConnectionProfile(true, "localhost", String.valueOf(server.getPort()), null, "0");
		return connection;
	}

	/** A call of the platform client that is expected to be refused. */
	interface SMPCall {
		void run() throws SMPException;
	}

	/**
	 * Passes only if the call throws SMPException with the given code, and the exception's message
	 * becomes the assertion message so a wrong code shows the refusal's reason. The AssertionError
	 * from fail is not an SMPException, so it escapes the catch.
	 */
	static void assertRefused(int errorCode, SMPCall call) {
		try {
			call.run();
			fail("not refused");
		} catch (SMPException e) {
			assertEquals(e.getMessage(), errorCode, e.getErrorCode());
		}
	}

	@Test
	public void theBusinessTransactionOfTracedRequestsReachesThePlatform() throws Exception {
		ClientConnection connection = connection("secret");
		UserManager users = new UserManager(connection);
		users.registerUser(true);
		// Only the settings read made between startTrace and stopTrace is expected in the upload,
		// where it is checked as a GET on the registered connection's URL.
		connection.startTrace();
		assertEquals(APP_ID, new AppSettings(connection).getConfigProperty("d:ApplicationId"));
		connection.stopTrace();
		connection.uploadTrace();

		List<String> traces = server.getUploadedTraces();
		assertEquals(1, traces.size());
		String connectionUrl = host() + "/odata/applications/v1/" + APP_ID + "/Connections('" + users.getApplicationConnectionId() + "')";
		assertTrue(traces.get(0), traces.get(0).contains("<Content>GET " + connectionUrl + " HTTP/1.1</Content>"));
		assertTrue(traces.get(0).contains("deviceId=\"" + users.getApplicationConnectionId() + "\""));
		// The trace was already stopped before the upload, so a second stopTrace finds none
		// running.
		assertRefused(SMPException.E2E_NOT_STARTED, () -> connection.stopTrace());

		// Binding to port 0 and closing at once yields a port nothing listens on, so the upload
		// that follows cannot connect and must end in NETWORK_ERROR.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		connection.setConnectionProfile(true, "localhost", String.valueOf(socket.getLocalPort()), null, "0");
		assertRefused(SMPException.NETWORK_ERROR, () -> connection.uploadTrace());
		// The connection's host now carries the closed port, a route that tearDown's header loop
		// does not touch, so its platform headers are cleared here.
		RouteManager.getRoute(connection.getServerHost()).supRoute.clear();
	}

	@Test
	public void theSdmStackRegistersReadsWritesAndUnregistersThroughTheSdmCallbacks() throws Exception {
		SDMLogger logger = new SDMLogger();
		SDMRequestManager sdmRequestManager = new SDMRequestManager(logger, new Preferences(RuntimeEnvironment.getApplication(), logger),
				credentials("secret"), 1);
		// Stored in the field so tearDown terminates this manager too.
		requestManager = sdmRequestManager;
		ClientConnection connection = new ClientConnection(RuntimeEnvironment.getApplication(), APP_ID, "default", "SSO", sdmRequestManager);
		connection.setConnectionProfile(true, "localhost", String.valueOf(server.getPort()), null, null);
		UserManager users = new UserManager(connection);
		final LinkedBlockingQueue<String> results = new LinkedBlockingQueue<String>();
		users.setUserRegistrationListener(new SMPClientListeners.ISMPUserRegistrationListener() {
			@Override
			public void onAsyncRegistrationResult(State state, ClientConnection clientConnection, int errorCode, String errorMessage) {
				results.add(state + " " + errorCode);
			}
		});
		// With false the outcome arrives through the listener, so the test waits up to 30 seconds
		// for the state and error code it reports.
		assertTrue(users.registerUser(false));
		assertEquals("SUCCESS 0", results.poll(30, TimeUnit.SECONDS));

		AppSettings settings = new AppSettings(connection);
		assertEquals(4, settings.getPasswordPolicy().getMinUniqueChars());
		HashMap<String, String> change = new HashMap<String, String>();
		change.put("d:CustomCustom1", "a<b");
		settings.setConfigProperty(change);
		// A fresh AppSettings reads the value back, so the '<' has to come through both the write
		// and the read unchanged.
		assertEquals("a<b", new AppSettings(connection).getConfigProperty("d:CustomCustom1"));
		users.deleteUser();
		// After deleteUser the same settings object asks about a connection the platform no longer
		// knows, and gets 404.
		assertRefused(404, () -> settings.getConfigPropertyMap());
	}

	@Test
	public void aRefusedRegistrationIsAnSMPExceptionAndACaptchaIsAnsweredByItsListener() throws Exception {
		UserManager wrongPassword = new UserManager(connection("wrong"));
		assertRefused(401, () -> wrongPassword.registerUser(true));

		server.setRegistrationCaptcha(true);
		UserManager users = new UserManager(connection("secret"));
		assertRefused(SMPException.CAPTCHA_LISTENER_NULL, () -> users.registerUser(true));
		users.setCaptchaChallengeListener(new SMPClientListeners.ISMPCaptchaChallengeListener() {
			@Override
			public String validateCaptcha(String challenge) {
				// Sums the first two runs of digits in the challenge. For example, "3 plus 4?"
				// becomes "3 4", which splits into 3 and 4 and is answered "7". A challenge with
				// fewer than two numbers would fail inside the listener.
				String[] terms = challenge.replaceAll("[^0-9]+", " ").trim().split(" ");
				return String.valueOf(Integer.parseInt(terms[0]) + Integer.parseInt(terms[1]));
			}
		});
		assertTrue(users.registerUser(true));
		assertEquals(users.getApplicationConnectionId(), RouteManager.getRoute(host()).supRoute.get("X-SUP-APPCID"));
		// No thread is left waiting for the answered challenge's retry once the registration has returned.
		assertFalse(Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack).anyMatch(
				frame -> frame.getClassName().equals(UserManager.class.getName()) && frame.getMethodName().equals("performRequest"))));
	}

	@Test
	public void aMissingBundleLeavesTheSettingsReadableAndUnknownOrReadOnlyKeysAreRefused() throws Exception {
		ClientConnection connection = connection("secret");
		new UserManager(connection).registerUser(true);
		AppSettings settings = new AppSettings(connection);
		assertRefused(404, () -> settings.getCustomizationResourceBundle("other.zip"));
		assertEquals(APP_ID, settings.getConfigProperty("d:ApplicationId"));

		assertRefused(70006, () -> settings.getConfigProperty("d:NoSuchSetting"));
		HashMap<String, String> change = new HashMap<String, String>();
		change.put("d:ApplicationId", "other");
		// d:ApplicationId can be read but not written, so a change containing it is refused.
		assertRefused(SMPException.UPDATE_SETTINGS_CONTAINS_READONLY_FIELDS, () -> settings.setConfigProperty(change));
	}
}
