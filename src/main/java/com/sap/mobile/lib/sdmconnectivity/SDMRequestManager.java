/*
 * Builds the request manager with an SDM logger, then picks the socket connection handler by its
 * class name.
 */
package com.sap.mobile.lib.sdmconnectivity;

import com.sap.mobile.lib.configuration.IPreferences;
import com.sap.mobile.lib.request.IConnectivityParameters;
import com.sap.mobile.lib.request.RequestManager;
import com.sap.mobile.lib.supportability.SDMLogger;

/**
 * The older name of {@link RequestManager}: the same request manager, logging to an
 * {@link SDMLogger} and sending through the library's socket connection handler.
 */
public class SDMRequestManager extends RequestManager {

	/**
	 * Kept in its own field so getLogger can return the SDM type without a cast.
	 */
	private final SDMLogger logger;

	public SDMRequestManager(SDMLogger logger, IPreferences preferences, IConnectivityParameters parameters, int threads) {
		super(logger, preferences, parameters, threads);
		this.logger = logger;
		// The handler is named by a string, so renaming that class is not caught at compile time.
		setMainHandlerClassName("com.sap.mobile.lib.request.SocketConnectionHandler");
	}

	@Override
	public SDMLogger getLogger() {
		return logger;
	}
}
