/*
 * Holds connectivity settings in one lazily created, process-wide instance: SUP mode, host, port,
 * farm and app IDs, security configuration, portal URL, URL suffix, domain and authentication
 * type. Each accessor is synchronized on that instance, so a value written on one thread is seen
 * by reads on others. Each call locks on its own, so several setters in a row are not applied as
 * one step.
 */
package com.sap.gwpa.proxy.connectivity;

/**
 * Singleton Class to hold SUP connectivity settings
 *
 */
public class ConnectivitySettings {
	public static enum AuthenticationType {
		UsernamePasswordAuthenticationType, PortalAuthenticationType, FormsBasedSAMLAuthenticationType
	};

	private static ConnectivitySettings INSTANCE;

	/**
	 * Username and password authentication applies until setAuthenticationType changes it.
	 */
	private AuthenticationType authenticationType = AuthenticationType.UsernamePasswordAuthenticationType;

	/**
	 * Synchronizing on the class means concurrent first calls still create only one instance.
	 */
	public synchronized static ConnectivitySettings getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ConnectivitySettings();
		}
		return INSTANCE;
	}

	private boolean isSUPMode;
	private String SUPHost;
	private int SUPPort;
	private String SUPFarmID;
	private String SUPAppID;
	private String SUPSecurityConfiguration;
	private String portalUrl;
	private String supUrlSuffix;
	private String domain;

	/**
	 * Starts with SUP mode off, port 0, the string settings null and the domain "default".
	 */
	private ConnectivitySettings() {
		isSUPMode = false;
		SUPHost = null;
		SUPPort = 0;
		SUPFarmID = null;
		SUPAppID = null;
		SUPSecurityConfiguration = null;
		portalUrl = null;
		supUrlSuffix = null;
		domain = "default";
	}

	public synchronized boolean isSUPMode() {
		return isSUPMode;
	}

	public synchronized void setSUPMode(boolean isSUPMode) {
		this.isSUPMode = isSUPMode;
	}

	public synchronized String getSUPHost() {
		return SUPHost;
	}

	public synchronized void setSUPHost(String SUPHost) {
		this.SUPHost = SUPHost;
	}

	public synchronized int getSUPPort() {
		return SUPPort;
	}

	public synchronized void setSUPPort(int SUPPort) {
		this.SUPPort = SUPPort;
	}

	public synchronized String getSUPFarmID() {
		return SUPFarmID;
	}

	public synchronized void setSUPFarmID(String SUPFarmID) {
		this.SUPFarmID = SUPFarmID;
	}

	public synchronized String getSUPAppID() {
		return SUPAppID;
	}

	public synchronized void setSUPAppID(String SUPAppID) {
		this.SUPAppID = SUPAppID;
	}

	public synchronized String getSUPSecurityConfiguration() {
		return SUPSecurityConfiguration;
	}

	public synchronized void setSUPSecurityConfiguration(String SUPSecurityConfiguration) {
		this.SUPSecurityConfiguration = SUPSecurityConfiguration;
	}

	public synchronized AuthenticationType getAuthenticationType() {
		return authenticationType;
	}

	public synchronized void setAuthenticationType(AuthenticationType authenticationType) {
		this.authenticationType = authenticationType;
	}

	public synchronized String getPortalUrl() {
		return portalUrl;
	}

	public synchronized void setPortalUrl(String portalUrl) {
		this.portalUrl = portalUrl;
	}

	public synchronized String getSupUrlSuffix() {
		return supUrlSuffix;
	}

	public synchronized void setSupUrlSuffix(String supUrlSuffix) {
		this.supUrlSuffix = supUrlSuffix;
	}

	public synchronized String getDomain() {
		return domain;
	}

	public synchronized void setDomain(String domain) {
		this.domain = domain;
	}
}
