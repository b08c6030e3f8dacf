/*
 * Contract for authenticating a given query and returning the resulting data, clearing whatever
 * data the authenticator holds, and carrying a SAP client value.
 */
package com.sap.gwpa.proxy.connectivity.authenticators;

import com.sap.gwpa.proxy.ODataQuery;

/**
 * Provides an interface for implementing generic HTTP authentication
 * scheme implementation.
 */
public interface IAuthenticator {

	   
	/**
	 * Authenticates.
	 * 
	 * @return The necessary data for authentication (if any) used for an authenticating
	 * http request.
	 * @throws AuthenticatingException 
	 */
	String authenticate(ODataQuery request) throws AuthenticatingException;

	/**
	 * Clears all the authentication data that is kept in this object based on an
	 * authentication material.
	 * @throws AuthenticatingException 
	 */
	void clearAuthenticationData() throws AuthenticatingException;

	/**
	 * The SAP client value is held per authenticator. PortalAuthenticator clears it for its portal
	 * request and sets it again afterwards.
	 */
	public void setSAPClient(String sapClient);
	public String getSAPClient();
}
