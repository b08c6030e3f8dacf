package com.sap.mobile.lib.cache;

/**
 * Holds the listener type a cache reports its updates to (see
 * {@link ICache#setCacheListener}).
 */
public class CacheUpdateListener {

	/**
	 * A listener registered on a cache.
	 */
	public interface ICacheUpdateListener {
	}
}
