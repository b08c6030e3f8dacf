/*
 * Tests the SUP registration path against a local StandInServer. setUp starts the server with a
 * user and password and gives SDMConnectivityHelper the same credentials. It then points
 * SUPHelper's static connection profile at the server's port, passing the helper's request
 * manager. SUPHelper keeps the connection id in a static field and RouteManager keeps the route
 * headers, so both outlive a test. tearDown clears them through forgetSUPRegistration before it
 * ends the request manager and stops the server. Without that, the next test would not start
 * unregistered.
 */
package com.sap.gwpa.proxy.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sap.mobile.lib.request.RouteManager;
import com.sap.mobile.lib.request.SUPRoute;
import com.sap.smp.rest.AppSettings;
import com.sybase.persistence.DataVault;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.zip.ZipInputStream;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SUPHelperTest {

	private static final String APP_ID = "com.selraro.salesorderxx";
	private StandInServer server;
	private SDMConnectivityHelper helper;

	@Before
	public void setUp() throws Exception {
		// The port is always read back through getPort, both for the profile and for platform(),
		// so no test depends on a fixed port.
		server = StandInServer.start(0, "demo", "secret");
		helper = new SDMConnectivityHelper(RuntimeEnvironment.getApplication());
		// These credentials match the ones the server was started with.
		helper.setConnectivityParameters("demo", "secret", true);
		SUPHelper.setConnectionProfile(RuntimeEnvironment.getApplication(), "localhost", server.getPort(), "default", APP_ID,
				"SSO", "0", "mobile", helper.getRequestManager());
	}

	@After
	public void tearDown() throws Exception {
		// The route is looked up by the platform URL while the server still reports its port, and
		// the headers are removed before the request manager is terminated.
		forgetSUPRegistration(RouteManager.getRoute(platform()));
		helper.getRequestManager().terminate();
		server.stop();
	}

	/** Undoes what a SUP registration left in the process: the connection id of SUPHelper and the route headers. */
	public static void forgetSUPRegistration(SUPRoute route) throws Exception {
		// Reflection is needed because appConnId is private. It is static, so set takes null as
		// its target.
		Field appConnId = SUPHelper.class.getDeclaredField("appConnId");
		appConnId.setAccessible(true);
		appConnId.set(null, "");
		// These are the headers that registration adds to the platform route.
		for (String header : new String[] { "X-SUP-APPCID", "X-SUP-Domain", "X-SUP-SC" }) {
			route.removeHeader(header);
		}
	}

	private String platform() {
		// The service URL and the push endpoint both start with this URL, as the assertions in the
		// test show.
		return "http://localhost:" + server.getPort() + "/mobile";
	}

	/** The registration id the platform holds, once it is there. */
	private static String gcmRegistrationId(AppSettings settings) throws Exception {
		// The registration id reaches the platform asynchronously. The loop polls up to 300 times
		// with 100 ms between tries, about 30 seconds in all, and returns what it last read if the
		// id never appears.
		String id = "";
		for (int i = 0; i < 300 && id.isEmpty(); i++) {
			Thread.sleep(100);
			id = (String) settings.getConfigProperty("d:AndroidGcmRegistrationId");
		}
		return id;
	}

	@Test
	public void theSettingsTheBundleAndThePushRegistrationOfARegisteredUser() throws Exception {
		assertFalse(SUPHelper.isUserRegistered());
		SUPHelper.registerUser();
		assertTrue(SUPHelper.isUserRegistered());
		// The application connection id is taken from the route headers to build the expected push
		// endpoint.
		String id = (String) RouteManager.getRoute(platform()).supRoute.get("X-SUP-APPCID");
		assertEquals(platform() + "/" + APP_ID + "/", SUPHelper.getServiceUrl());
		assertEquals(platform() + "/Notification/" + id + "/", SUPHelper.getSUPApplicationPushEndPoint());

		AppSettings settings = new AppSettings(SUPHelper.getClientConnection());
		DataVault.DVPasswordPolicy policy = settings.getPasswordPolicy();
		assertEquals(8, policy.getMinLength());
		assertEquals(90, policy.getExpirationDays());
		assertEquals(300, policy.getLockTimeout());
		assertEquals(10, policy.getRetryLimit());
		assertTrue(policy.getHasDigits() && policy.getHasUpper() && policy.getHasLower());
		assertFalse(policy.getHasSpecial() || policy.getIsDefaultPasswordAllowed());
		assertEquals(APP_ID, settings.getConfigProperty("d:ApplicationId"));
		assertEquals("Android", settings.getConfigPropertyMap().get("d:DeviceType"));
		HashMap<String, String> change = new HashMap<String, String>();
		// The ampersand and angle brackets check that the value survives escaping on the way to
		// the platform and back.
		change.put("d:DeviceModel", "Robo & Co <1>");
		settings.setConfigProperty(change);
		assertEquals("Robo & Co <1>", settings.getConfigProperty("d:DeviceModel"));

		// The customization bundle arrives as bytes and is read as a zip archive.
		ZipInputStream bundle = new ZipInputStream(new ByteArrayInputStream(settings.getCustomizationResourceBundle("customization.zip")));
		assertEquals("customization.properties", bundle.getNextEntry().getName());

		SUPHelper.registerToNotifications("sender-1");
		String registrationId = gcmRegistrationId(settings);
		// Idling the main looper runs the tasks that registration posted there, after polling has
		// found the id.
		shadowOf(Looper.getMainLooper()).idle();
		// The id is the failure message, so a wrong id shows up in the report.
		assertTrue(registrationId, registrationId.startsWith("APA91"));

		// a later registration sends the id kept on the device
		change.clear();
		// Clearing the id on the platform shows that the next registration restores the id kept on
		// the device.
		change.put("d:AndroidGcmRegistrationId", "");
		settings.setConfigProperty(change);
		SUPHelper.registerToNotifications("sender-1");
		assertEquals(registrationId, settings.getConfigProperty("d:AndroidGcmRegistrationId"));
	}
}
