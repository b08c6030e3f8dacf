package com.sap.mobile.lib.request;

import java.io.Serializable;

/**
 * The connection parameters of a request manager.
 */
public interface IConnectivityParameters extends Serializable {

	/**
	 * @return the URL against which requests with a path only ("/...") are sent
	 */
	public String getBaseUrl();
}
