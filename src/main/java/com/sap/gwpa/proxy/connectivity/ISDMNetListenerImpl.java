/*
 * Network listener that logs a fixed error message on failure and, on success, reads the whole
 * response body as UTF-8 text on a new thread. The decoded text is not stored, and parse or I/O
 * failures are only printed. The context given at construction is kept for getContext.
 */
package com.sap.gwpa.proxy.connectivity;

import android.content.Context;

import com.sap.mobile.lib.request.INetListener;
import com.sap.mobile.lib.request.IRequest;
import com.sap.mobile.lib.request.IRequestStateElement;
import com.sap.mobile.lib.request.IResponse;
import com.sap.mobile.lib.supportability.Logger;

import java.io.IOException;

import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;

/**
 * Listener processing the server response based on success or failure of the request.
 *
 */
public class ISDMNetListenerImpl implements INetListener{

	private Context context;
	private Logger logger;

	public ISDMNetListenerImpl(Context context) {
		setContext(context);
		logger = new Logger();
	}

	@Override
	public void onError(IRequest request, IResponse response, IRequestStateElement stateElement) {
		// Only the fixed text "ERROR" is logged; the request, response and state element are not
		// read.
		logger.e("ISDMNetListener", "ERROR");
	}

	@Override
	public void onSuccess(IRequest request, final IResponse response) {
		// Reads the response body off the calling thread
		new Thread() {
			@Override
			public void run() {
				try {
					// EntityUtils.toString consumes the entity stream, so the body cannot be read
					// again from this response.
					EntityUtils.toString(response.getEntity(), "UTF-8");
				} catch ( ParseException e ) {
					e.printStackTrace();
				} catch ( IOException e) {
					e.printStackTrace();
				}
			}		
		}.start();
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

}
