package com.tortaFen;

/**
 * Implemented by AudioCacheService; an AudioCacheMap reports each state change of its entries to
 * its StatusListener.
 */
public interface CacheStatusListener
{
	interface StatusListener
	{
		/**
		 * Called only when a state really changes, while the map's lock is held.
		 */
		void onStatusChanged(String key, CacheItem.CacheState status);
	}
}
