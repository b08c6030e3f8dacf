/*
 * Runs a username/password login off the UI thread through the request handler singleton. It then
 * reports the Boolean result on the UI thread through the ILoginAsyncTask callback. Setup or
 * helper failures are logged and reported as false.
 */
package com.selraro.salesorderxx.v1.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selraro.salesorderxx.v1.SALESORDERXXRequestHandler;
import com.sap.gwpa.proxy.ILoginAsyncTask;
import com.sap.gwpa.proxy.ServiceInitializationException;
import com.sap.gwpa.proxy.connectivity.SUPHelperException;
import com.sap.mobile.lib.supportability.Logger;

public class SALESORDERXXLoginAsyncTask extends AsyncTask<Void, Void, Boolean>{

	private ILoginAsyncTask activity;
	private String userName;
	private String password;
	private String vaultPassword;
	private String vaultSalt;
	private Context context;
	private Logger logger;
	
	private static final String TAG = "SALESORDERXXLoginAsyncTask";
	
	public SALESORDERXXLoginAsyncTask(ILoginAsyncTask activity, Context context, String userName, String password, String vaultPassword, String vaultSalt) {
		this.activity = activity;
		this.userName = userName;
		this.password = password;
		this.vaultPassword = vaultPassword;
		this.vaultSalt = vaultSalt;
		this.context = context;
		// logger
		logger = new Logger();
		logger.logToAndroid(true);
		logger.setLogLevel(Log.INFO);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Stays false unless the login call returns, so a caught ServiceInitializationException or
		// SUPHelperException yields false.
		Boolean result = false;
		try {
			result = SALESORDERXXRequestHandler.getInstance(context).executeLoginUsernamePassword(userName, password, vaultPassword, vaultSalt);
		} catch (ServiceInitializationException e) {
			logger.e(TAG, e.getMessage(), e, "doInBackground");
		} catch (SUPHelperException e) {
			logger.e(TAG, e.getMessage(), e, "doInBackground");
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// AsyncTask calls this on the UI thread after doInBackground, passing the value
		// doInBackground returned.
		activity.onLoginResult(result);
	}
	
}
