/*
 * Runs on its own thread, goes through every table DBWrapper reports and replays each non-empty
 * one through a new RequestManager. The connection parameters of the first stored entry are used
 * for the whole table. The queue is installed before prepareSocketHandler so the handler finds it.
 * A failure on one table is logged, and the loop goes on with the next.
 */
package com.sap.mobile.lib.request;

import android.content.Context;

import com.sap.mobile.lib.configuration.Preferences;
import com.sap.mobile.lib.supportability.Logger;

import java.util.List;
import java.util.Vector;

/**
 * Sends the requests of the offline queues that are waiting to be sent: for each queue it takes
 * them from the store and hands them, in their order, to the modifying queue of a request manager
 * with their connection parameters. Their replies go to the offline listener of
 * {@link RequestManager#setListener(INetListener)}.
 */
public class PendingRequestProcessor extends Thread {

	private static final String TAG = "Connectivity";

	private final Context context;

	public PendingRequestProcessor(Context context) {
		this.context = context;
		setName("PendingRequestProcessor");
	}

	@Override
	public void run() {
		Logger logger = new Logger();
		// A null table list ends the run without logging anything.
		List<String> tables = DBWrapper.getTables(logger, context);
		if (tables == null) {
			return;
		}
		for (String table : tables) {
			try {
				Vector<SerializableOfflineObject> pending = new DBWrapper(logger, context, table).readRequests();
				if (pending.isEmpty()) {
					continue;
				}
				Vector<IRequest> queue = new Vector<IRequest>();
				for (SerializableOfflineObject offlineObject : pending) {
					queue.add(offlineObject.getRequest());
				}
				RequestManager requestManager = new RequestManager(logger, new Preferences(context, logger),
						pending.get(0).getConnectivityParameters(), 1);
				requestManager.setModifyingRequestQueue(queue);
				// Arguments are cleanupOnError true, forceTimeout false and
				// isUsingModifyingRequest true, so stored requests run from the modifying queue
				// with cleanup on error.
				requestManager.prepareSocketHandler(true, false, true);
			} catch (Exception e) {
				logger.e(TAG, "Pending requests of " + table + " could not be sent", e);
			}
		}
	}
}
