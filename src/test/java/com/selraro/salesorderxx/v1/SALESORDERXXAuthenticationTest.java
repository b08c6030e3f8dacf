package com.selraro.salesorderxx.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.gwpa.proxy.connectivity.ConnectivitySettings;
import com.sap.gwpa.proxy.connectivity.ConnectivitySettings.AuthenticationType;
import com.sap.gwpa.proxy.connectivity.DataVaultHelper;
import com.sap.gwpa.proxy.connectivity.SUPHelperException;
import com.sap.gwpa.proxy.connectivity.authenticators.AuthenticatingException;
import com.sap.mobile.lib.request.RouteManager;
import com.selraro.salesorderxx.v1.helpers.SALESORDERXXRequestID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SALESORDERXXAuthenticationTest {

	/**
	 * Contains '&', '+', '=' and '%', which change meaning in form and URL encoding, so a login
	 * succeeds only if the password is sent encoded.
	 */
	private static final String PASSWORD = "s&cret+1=%";
	private static final String VAULT_PASSWORD = "vault-password";
	private static final String VAULT_SALT = "vault-salt";

	private StandInServer server;
	private SALESORDERXXRequestHandler handler;
	private SALESORDERXXRequestHandlerTest.Listener listener;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start(0, "demo", PASSWORD);
		// getInstance hands back the handler the other test classes also use, so every setting
		// that matters is set again before each test.
		handler = SALESORDERXXRequestHandler.getInstance(RuntimeEnvironment.getApplication());
		handler.setUseJson(false);
		handler.setUseLocalMetadata(false);
		handler.setUseServiceNegotiation(true);
		handler.setServiceDocumentURL(server.getServiceUrl());
		listener = SALESORDERXXRequestHandlerTest.Listener.of(handler);
	}

	@After
	public void tearDown() {
		// The authentication type lives in shared settings, so without this reset a portal or SAML
		// test would change how later tests log in.
		ConnectivitySettings.getInstance().setAuthenticationType(AuthenticationType.UsernamePasswordAuthenticationType);
		server.stop();
	}

	private void assertOrdersLoad() throws Exception {
		handler.loadSOHeaders();
		assertEquals(3, listener.results(SALESORDERXXRequestID.LOAD_SOHEADERS).size());
	}

	@Test
	public void portalLoginGetsTheSingleSignOnTicketThatOpensTheService() throws Exception {
		server.setLoginMode(StandInServer.LoginMode.PORTAL);
		ConnectivitySettings.getInstance().setAuthenticationType(AuthenticationType.PortalAuthenticationType);
		ConnectivitySettings.getInstance().setPortalUrl(server.getPortalUrl());

		assertFalse(handler.executeLoginUsernamePassword("demo", "wrong", VAULT_PASSWORD, VAULT_SALT));
		assertTrue(handler.executeLoginUsernamePassword("demo", PASSWORD, VAULT_PASSWORD, VAULT_SALT));
		assertOrdersLoad();
	}

	@Test
	public void formBasedSamlLoginPassesTheIdentityProvider() throws Exception {
		server.setLoginMode(StandInServer.LoginMode.SAML);
		ConnectivitySettings.getInstance().setAuthenticationType(AuthenticationType.FormsBasedSAMLAuthenticationType);

		assertFalse(handler.executeLoginUsernamePassword("demo", "wrong", VAULT_PASSWORD, VAULT_SALT));
		assertTrue(handler.executeLoginUsernamePassword("demo", PASSWORD, VAULT_PASSWORD, VAULT_SALT));
		assertOrdersLoad();
	}

	@Test
	public void credentialsKeptInTheVaultLogInAgainUntilLogout() throws Exception {
		assertTrue(handler.executeLoginUsernamePassword("demo", PASSWORD, VAULT_PASSWORD, VAULT_SALT));
		DataVaultHelper vault = DataVaultHelper.getInstance(RuntimeEnvironment.getApplication());
		// Opened with the right password and salt, the vault returns exactly the password given at
		// login; a wrong vault password throws SUPHelperException instead.
		assertEquals(PASSWORD, vault.getUserCredentialsFromDataVault(VAULT_PASSWORD, VAULT_SALT).getPassword());
		try {
			vault.getUserCredentialsFromDataVault("other-password", VAULT_SALT);
			fail("a wrong vault password read the credentials");
		} catch (SUPHelperException expected) {
		}

		// Without the session, only the credentials in the vault get a login with empty ones in.
		endSession();
		assertTrue(handler.executeLoginUsernamePassword("", "", VAULT_PASSWORD, VAULT_SALT));
		endSession();
		// A vault opened with a different password yields no credentials, so the empty ones fail.
		assertFalse(handler.executeLoginUsernamePassword("", "", "other-password", VAULT_SALT));

		handler.logout();
		// Logout empties the vault, so the later login with empty credentials has nothing to fall
		// back on.
		assertFalse(vault.isCredentialsSaved(VAULT_PASSWORD, VAULT_SALT));
		endSession();
		assertFalse(handler.executeLoginUsernamePassword("", "", VAULT_PASSWORD, VAULT_SALT));
	}

	private void endSession() {
		// Dropping the cookies and asking for negotiation again makes the next login authenticate
		// from scratch instead of reusing the session.
		RouteManager.getRoute(server.getServiceUrl()).cookieJar.clear();
		handler.setUseServiceNegotiation(true);
	}

	@Test
	public void logoutBeforeAnyLoginIsRefused() throws Exception {
		// The private authenticator field is cleared through reflection to reproduce a handler
		// that never logged in. The kept value is restored in finally because the handler instance
		// is shared with other tests.
		Field authenticator = SALESORDERXXRequestHandler.class.getDeclaredField("authenticator");
		authenticator.setAccessible(true);
		Object kept = authenticator.get(handler);
		authenticator.set(handler, null);
		try {
			handler.logout();
			fail("logout without login");
		} catch (AuthenticatingException expected) {
		} finally {
			authenticator.set(handler, kept);
		}
	}
}
