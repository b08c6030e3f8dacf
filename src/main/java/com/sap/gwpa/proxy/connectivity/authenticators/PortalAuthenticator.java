/*
 * Outside SUP mode, first authenticates against the configured portal URL and only then against
 * the requested query. In SUP mode it behaves exactly like its parent.
 */
package com.sap.gwpa.proxy.connectivity.authenticators;

import android.content.Context;

import com.sap.gwpa.proxy.ODataQuery;
import com.sap.gwpa.proxy.connectivity.ConnectivitySettings;
import com.sap.gwpa.proxy.connectivity.ProxyData;

import java.net.MalformedURLException;

public class PortalAuthenticator extends UsernamePasswordAuthenticator {

	public PortalAuthenticator(String username, String password,
			Context context, String vaultPassword, String vaultSalt,
			int[] certId, ProxyData proxyData)
			throws AuthenticatingException {
		super(username, password, context, vaultPassword, vaultSalt, certId,
				proxyData);
	}

	@Override
	public String authenticate(ODataQuery request) throws AuthenticatingException {
		String result = null;
		ConnectivitySettings connectivitySettings = ConnectivitySettings
				.getInstance();
		if (connectivitySettings.isSUPMode()) {
			result =  super.authenticate(request);
		} else {
			// The SAP client is cleared for the portal request and restored only when the portal
			// step returns non-null. On a null result or a thrown exception it stays null.
			String client =  getSAPClient();
			setSAPClient(null);
			try {
				ODataQuery portalAuthRequest = new ODataQuery(connectivitySettings.getPortalUrl());
				String portalAuthRes =  super.authenticate(portalAuthRequest);
				if (portalAuthRes != null) {
					setSAPClient(client);
					result =  super.authenticate(request);
				}
			} catch (MalformedURLException e) {
				// An unparsable portal URL is reported as AuthenticatingException with the
				// original cause attached.
				throw new AuthenticatingException(e.getLocalizedMessage(), e);
			}
			
		}
		// Outside SUP mode, null means the portal step returned null and the query itself was
		// never authenticated.
		return result;
	}

}
