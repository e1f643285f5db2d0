/*
 * A mutable record with plain public fields; a new item has an empty path, size 0, status READY
 * and is not cached.
 */
package com.fennorex.pabllovittar.music;

/**
 * One track in the cache: where its file is, how large it is, its status and whether it is cached.
 */
public class CacheItem
{
	public enum CacheStatus
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String path = "";
	public int size;
	public CacheStatus status = CacheStatus.READY;
	public boolean cached;

	/**
	 * Stands for 'no item': a new item that belongs to no map.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
