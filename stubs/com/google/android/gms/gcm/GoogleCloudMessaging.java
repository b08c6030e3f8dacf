/*
 * Stand-in for Google Cloud Messaging (com.google.android.gms.gcm), a Google service that cannot be
 * had here: registering gives the application a registration id for the sender, the same one on
 * every registration of this process.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging {

	private static GoogleCloudMessaging instance;

	private final String packageName;
	private final Map<String, String> registrations = new HashMap<String, String>();

	private GoogleCloudMessaging(Context context) {
		this.packageName = context.getPackageName();
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging(context);
		}
		return instance;
	}

	/**
	 * @return the registration id of this application for the senders
	 * @throws IOException when no sender is given
	 */
	public synchronized String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].length() == 0) {
			throw new IOException("INVALID_SENDER");
		}
		String key = String.join(",", senderIds);
		String id = registrations.get(key);
		if (id == null) {
			// Unlike Google Cloud Messaging, which gets the id from Google's servers over the
			// network, this stub makes it locally from the package name and a random UUID.
			id = "APA91" + packageName.hashCode() + "-" + UUID.randomUUID();
			registrations.put(key, id);
		}
		return id;
	}
}
