/*
 * An immutable bundle written to and read from the offline store; PendingRequestProcessor replays
 * the request with the stored connection parameters. The preferences map is copied at
 * construction, so later changes to the caller's map are not seen, and a null map stays null.
 */
package com.sap.mobile.lib.request;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A request kept in the offline queue, with the preferences and connection parameters it is to
 * be sent with.
 */
public class SerializableOfflineObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private final IRequest request;
	private final HashMap<String, Object> preferences;
	private final IConnectivityParameters connectivityParameters;

	public SerializableOfflineObject(IRequest request, Map<String, ?> preferences, IConnectivityParameters connectivityParameters) {
		this.request = request;
		this.preferences = preferences == null ? null : new HashMap<String, Object>(preferences);
		this.connectivityParameters = connectivityParameters;
	}

	public IRequest getRequest() {
		return request;
	}

	public Map<String, Object> getPreferences() {
		// Returns the internal copy itself, so changes a caller makes to it alter this object.
		return preferences;
	}

	public IConnectivityParameters getConnectivityParameters() {
		return connectivityParameters;
	}
}
