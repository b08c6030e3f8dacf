package com.selraro.salesorderxx.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sap.gwpa.proxy.RequestStatus;
import com.sap.gwpa.proxy.connectivity.ConnectivitySettings;
import com.sap.gwpa.proxy.connectivity.DataVaultHelper;
import com.sap.gwpa.proxy.connectivity.SUPHelper;
import com.sap.gwpa.proxy.connectivity.SUPHelperTest;
import com.sap.mobile.lib.request.RouteManager;
import com.selraro.salesorderxx.v1.helpers.SALESORDERXXRequestID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import standin.StandInServer;

/** The request handler in SUP mode: through the mobile platform of the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SALESORDERXXRequestHandlerSUPTest {

	private static final String APP_ID = "com.selraro.salesorderxx";
	/** One listener for all tests, registered once (see SALESORDERXXRequestHandlerTest). */
	private static final SALESORDERXXRequestHandlerTest.Listener listener = new SALESORDERXXRequestHandlerTest.Listener();
	/**
	 * The handler is shared and its listener list is changed only once, so this flag outlives the
	 * test instance; leftover notifications are cleared instead.
	 */
	private static boolean registered;
	private StandInServer server;
	private SALESORDERXXRequestHandler handler;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start(0, "demo", "secret");
		handler = SALESORDERXXRequestHandler.getInstance(RuntimeEnvironment.getApplication());
		handler.setUseJson(false);
		handler.setUseLocalMetadata(false);
		handler.setUseServiceNegotiation(true);
		// Clears any client value left on the shared handler by another test class.
		handler.setSAPClient(null);
		if (!registered) {
			handler.register(listener, SALESORDERXXRequestID.values());
			registered = true;
		}
		listener.notifications.clear();
		ConnectivitySettings settings = ConnectivitySettings.getInstance();
		settings.setSUPMode(true);
		settings.setSUPHost("localhost");
		settings.setSUPPort(server.getPort());
		settings.setSUPAppID(APP_ID);
		settings.setSUPSecurityConfiguration("SSO");
		settings.setSUPFarmID("farm1");
		settings.setSupUrlSuffix("mobile");
		settings.setDomain("sales");
	}

	@After
	public void tearDown() throws Exception {
		ConnectivitySettings settings = ConnectivitySettings.getInstance();
		settings.setSUPMode(false);
		settings.setSUPHost(null);
		settings.setSUPPort(0);
		settings.setSUPAppID(null);
		settings.setSUPSecurityConfiguration(null);
		settings.setSUPFarmID(null);
		settings.setSupUrlSuffix(null);
		settings.setDomain("default");
		SUPHelperTest.forgetSUPRegistration(RouteManager.getRoute(platform()));
		server.stop();
	}

	private String platform() {
		return "http://localhost:" + server.getPort() + "/mobile/farm1";
	}

	private void logIn(String username, String password) throws Exception {
		assertTrue(handler.executeLoginUsernamePassword(username, password, "vault-password", "vault-salt"));
		// A SUP login moves the service under the platform path, followed by the application id
		// and a slash.
		assertEquals(platform() + "/" + APP_ID + "/", handler.getService().getBaseUrl());
	}

	/** The status of a GET of the URL with the user's Basic credentials, sent outside the library. */
	private static int status(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// The credentials go as Basic authorization in Base64, so the answer does not depend on
		// any session the library holds.
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("demo:secret".getBytes()));
		try {
			return connection.getResponseCode();
		} finally {
			connection.disconnect();
		}
	}

	@Test
	public void loginRegistersAndLoadsTheOrdersThroughThePlatformAndLogoutUnregisters() throws Exception {
		logIn("demo", "secret");
		DataVaultHelper vault = DataVaultHelper.getInstance(RuntimeEnvironment.getApplication());
		assertEquals("demo", vault.getUserCredentialsFromDataVault("vault-password", "vault-salt").getUsername());
		String connection = platform() + "/odata/applications/v1/" + APP_ID + "/Connections('"
				+ RouteManager.getRoute(platform()).supRoute.get("X-SUP-APPCID") + "')";
		// The connection resource named by the registered id answers 200 while registered and 404
		// after logout.
		assertEquals(200, status(connection));

		handler.loadSOHeaders(true);
		assertEquals(3, listener.results(SALESORDERXXRequestID.LOAD_SOHEADERS).size());

		handler.logout();
		assertFalse(vault.isCredentialsSaved("vault-password", "vault-salt"));
		assertEquals(404, status(connection));
		handler.loadSOHeaders();
		// After logout the platform no longer serves the orders, so the load ends in a server
		// error rather than OK.
		assertEquals(RequestStatus.StatusType.SERVER_ERROR, ((RequestStatus) listener.next()[2]).getType());
	}

	@Test
	public void aRefusedRegistrationFailsTheLoginAndALaterLoginKeepsTheRegisteredConnection() throws Exception {
		assertFalse(handler.executeLoginUsernamePassword("demo", "wrong", "vault-password", "vault-salt"));
		assertFalse(SUPHelper.isUserRegistered());

		logIn("demo", "secret");
		Object registeredId = RouteManager.getRoute(platform()).supRoute.get("X-SUP-APPCID");
		assertNotNull(registeredId);
		// no credentials given: the vault's, on the connection registered before
		logIn("", "");
		assertEquals(registeredId, RouteManager.getRoute(platform()).supRoute.get("X-SUP-APPCID"));
		handler.loadSOItemsEntry("2", "10");
		assertEquals(1, listener.results(SALESORDERXXRequestID.LOAD_SOITEMS_ENTRY).size());
		handler.logout();
		assertFalse(SUPHelper.isUserRegistered());
	}
}
