/*
 * Holds a user name and password, each set once by the constructor; there are no setters, so the
 * pair never changes afterwards.
 */
package com.sap.gwpa.proxy.connectivity;

/**
 * A user name and password.
 */
public class CredentialsData {

	private String username;
	private String password;

	public CredentialsData(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
