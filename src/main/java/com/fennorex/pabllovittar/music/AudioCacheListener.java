/*
 * Declares the callback through which an AudioCacheMap reports each status change of one key.
 */
package com.fennorex.pabllovittar.music;

/**
 * Implemented by AudioCacheService; its StatusListener hears every change of an item's status.
 */
public interface AudioCacheListener
{
	interface StatusListener
	{
		void onStatusChanged(String key, CacheItem.CacheStatus status);
	}
}
