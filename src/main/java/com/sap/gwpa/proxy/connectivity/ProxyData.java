/*
 * Holds a proxy host, a port and a bypass setting; the constructor sets all three and nothing
 * changes them afterwards.
 */
package com.sap.gwpa.proxy.connectivity;

/**
 * The HTTP proxy to connect through: host, port and the hosts that bypass it ("true" for all).
 */
public class ProxyData {

	private String host;
	/**
	 * A primitive int, so an unset port cannot be null and the caller must always pass a number.
	 */
	private int port;
	private String bypassProxy;

	public ProxyData(String host, int port, String bypassProxy) {
		this.host = host;
		this.port = port;
		this.bypassProxy = bypassProxy;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getBypassProxy() {
		return bypassProxy;
	}
}
