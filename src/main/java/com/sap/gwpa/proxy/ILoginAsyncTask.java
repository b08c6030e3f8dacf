/*
 * Callback that receives the Boolean outcome of a background login attempt.
 */
package com.sap.gwpa.proxy;

public interface ILoginAsyncTask {
	public void onLoginResult(Boolean result);
}
