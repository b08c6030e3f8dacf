/*
 * Looks up the request URL in the persisted delta-link table. When a non-empty link is stored, it
 * rewrites the request to that link and keeps the original URL as the cache key. A failed lookup
 * is only logged at debug level, and the request is sent unchanged.
 */
package com.sap.mobile.lib.request;

import com.sap.mobile.lib.configuration.IPreferences;
import com.sap.mobile.lib.persistence.PersistenceException;
import com.sap.mobile.lib.persistence.PersistenceManagerImpl;
import com.sap.mobile.lib.persistence.dao.model.DeltaLinkSchema;
import com.sap.mobile.lib.persistence.dao.model.IDbSchema;
import com.sap.mobile.lib.supportability.ILogger;

import java.util.List;

/**
 * Sends a read to the delta link kept for its URL, so that only the changes since the last read
 * come back. The original URL stays the request's cache key.
 */
class DeltaLinkHandler {

	private static final String TAG = "Connectivity";

	static void handle(IRequest request, ILogger logger, IPreferences preferences) {
		try {
			PersistenceManagerImpl persistence = new PersistenceManagerImpl(preferences.getContext(), logger);
			// The query schema holds only the URL; when several rows match, the first one is used.
			List<IDbSchema> links = persistence.getEntry(new DeltaLinkSchema(request.getRequestUrl(), null), null);
			if (links != null && !links.isEmpty()) {
				String deltaLink = ((DeltaLinkSchema) links.get(0)).getDeltaLink();
				if (deltaLink != null && deltaLink.length() > 0) {
					// Must come before setRequestUrl, because it copies the current request URL.
					request.setCacheUrlKey(request.getRequestUrl());
					request.setRequestUrl(deltaLink);
				}
			}
		} catch (PersistenceException e) {
			logger.d(TAG, "No delta link for " + request.getRequestUrl() + ": " + e.getMessage());
		}
	}
}
