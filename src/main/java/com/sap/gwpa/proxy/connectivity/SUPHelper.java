/*
 * Keeps one process-wide SMP connection in static fields and wraps its registration, settings and
 * push setup, turning SMPException into SUPHelperException. setConnectionProfile must run first,
 * because it builds the ClientConnection, UserManager and AppSettings and stores the Context that
 * the other methods read. registerUser then fills appConnId, which isUserRegistered and
 * unregisterUser test. registerToNotifications reuses a GCM registration ID cached in private
 * SharedPreferences if it was stored under the current version code; otherwise it gets one on an
 * AsyncTask and caches it. In both cases it sends the ID to the server as a config property.
 */
package com.sap.gwpa.proxy.connectivity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sap.mobile.lib.request.RequestManager;
import com.sap.mobile.lib.supportability.ILogger;
import com.sap.mobile.lib.supportability.Logger;
import com.sap.smp.rest.AppSettings;
import com.sap.smp.rest.ClientConnection;
import com.sap.smp.rest.SMPException;
import com.sap.smp.rest.UserManager;

import java.io.IOException;
import java.util.HashMap;

public class SUPHelper {

	private static ClientConnection clientConnection;
	private static UserManager userManager;
	private static AppSettings appSettings;
	/**
	 * Null and empty both mean not registered. registerUser sets it from the server and a
	 * successful unregisterUser resets it to EMPTY.
	 */
	private static String appConnId = "";
	private static Context context;
	private static final String TAG = SUPHelper.class.getSimpleName();
	private static ILogger logger = new Logger();
	private static final String EMPTY = "";
	private static GoogleCloudMessaging gcm;
	/**
	 * Last GCM registration ID, written by registerToNotifications and by the background task.
	 */
	private static String regid;

	public static void setConnectionProfile(Context appContext, String supHost, int supPort,
			String supDomain, String appId, String supSecConfig,
			String farmID, String urlSuffix, RequestManager requestManager) throws SUPHelperException {
		SUPHelper.context = appContext;
		clientConnection = new ClientConnection(appContext, appId, supDomain,
				supSecConfig, requestManager);
		userManager = new UserManager(clientConnection);
		appSettings = new AppSettings(clientConnection);
		// The endpoint is read through appSettings, so appSettings must be assigned before this
		// check. The first setConnectionProfile argument is false when the endpoint contains
		// "https" and true otherwise.
		if(getServiceUrl().contains("https")){
			clientConnection.setConnectionProfile(false, supHost,
					Integer.toString(supPort), urlSuffix, farmID);
		}else {
			clientConnection.setConnectionProfile(true, supHost,
					Integer.toString(supPort), urlSuffix, farmID);
		}
		// A connection registered earlier in this process stays the one the new client connection uses.
		clientConnection.setApplicationConnectionID(appConnId);

	}

	/**
	 * Only the ID cached in this process is checked, with no server call, so a registration made
	 * by an earlier process is not seen.
	 */
	public static boolean isUserRegistered() throws SUPHelperException {

		boolean isReg = false;

		if (appConnId != null && appConnId.length() != 0) {
			isReg = true;
		}

		return isReg;

	}

	/**
	 * Does nothing when an ID is already held. Otherwise it replaces userManager with one on the
	 * current clientConnection, so setConnectionProfile must have run, and it stores the
	 * connection ID the server returns.
	 */
	public static void registerUser() throws SUPHelperException {

		if (appConnId == null || appConnId.length() == 0) {
			try {

				userManager = new UserManager(clientConnection);
				userManager.registerUser(true);
				appConnId = userManager.getApplicationConnectionId();

			} catch (SMPException e) {
				throw new SUPHelperException(e);
			}
		}

	}

	/**
	 * Only a non-empty ID triggers deleteUser. On SMPException appConnId keeps its value, so
	 * isUserRegistered still reports true.
	 */
	public static void unregisterUser() throws SUPHelperException {

		if (appConnId != null && appConnId.length() != 0) {
			try {
				userManager.deleteUser();
				appConnId = EMPTY;

			} catch (SMPException e) {
				throw new SUPHelperException(e);
			}
		}

	}

	public static String getServiceUrl() throws SUPHelperException {
		try {
			return appSettings.getApplicationEndPoint();
		} catch (SMPException e) {
			throw new SUPHelperException(e);
		}
	}

	public static String getSUPApplicationPushEndPoint() throws SUPHelperException {

		try {
			return appSettings.getPushEndPoint();
		} catch (SMPException e) {
			// Unlike getServiceUrl, the cause is only joined into the message text and is not
			// chained.
			throw new SUPHelperException("Failed to retrieve push application endpoint from SUP. " + e);
		}
	}

	public static ClientConnection getClientConnection() {
		return clientConnection;
	}

	/**
	 * Sends the ID as a single-entry property map under the key d:AndroidGcmRegistrationId.
	 */
	private static void setRegistrationId(final String registrationId) throws SUPHelperException {
		try {
			HashMap<String, String> fullConfig = new HashMap<String, String>();
			fullConfig.put("d:AndroidGcmRegistrationId", registrationId);
			appSettings.setConfigProperty(fullConfig);
		} catch (SMPException e) {
			throw new SUPHelperException("Failed to set registration ID in the server. " + e);
		}
	}

	/**
	 * Uses the Context stored by setConnectionProfile. With a cached ID the server is updated
	 * synchronously and failures are thrown. Otherwise registration is asynchronous, and its
	 * failures only end up in the task's message string and are never thrown.
	 */
	public static void registerToNotifications(String senderID) throws SUPHelperException {
		regid = getRegistrationId(context);
		if (regid.length() != 0 && !regid.equals(EMPTY)) {
			setRegistrationId(regid);
		} else {
			registerInBackground(senderID);
		}

	}

	private static String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString("registration_id", EMPTY);
		if (registrationId.equals(EMPTY) || registrationId.length() == 0) {
			logger.i(TAG, "Registration not found.");
			return "";
		}
		// If the app version changed, the stored registration ID is discarded.
		int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			logger.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// The unchecked exception escapes both registerToNotifications and the background
			// task, which catches only IOException and SUPHelperException.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private static SharedPreferences getGCMPreferences(Context context) {
		// The preferences file is named after this class, is private to the app and holds the keys
		// registration_id and appVersion.
		return context.getSharedPreferences(SUPHelper.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	/**
	 * The ID is cached with the current version code before the server is told. A server failure
	 * therefore still leaves it cached, and the next registerToNotifications call only retries the
	 * server update. The message built here is discarded by the empty onPostExecute.
	 */
	private static void registerInBackground(final String senderID) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = EMPTY;
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					regid = gcm.register(senderID);
					msg = "Device registered, registration ID = " + regid;

					// Persist the regID - no need to register again.
					storeRegistrationId(context, regid);

					setRegistrationId(regid);

				} catch (IOException ex) {
					msg = "Error: " + ex.getMessage();
				} catch (SUPHelperException e) {
					msg = "Failed to set registration id obtained from Google in the server: " + e.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
			}
		}.execute(null, null, null);
	}

	/**
	 * Stores the ID together with the version code that getRegistrationId later compares. commit
	 * writes synchronously on the calling thread, which here is the background task.
	 */
	private static void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("registration_id", regId);
		editor.putInt("appVersion", appVersion);
		editor.commit();
	}

}
