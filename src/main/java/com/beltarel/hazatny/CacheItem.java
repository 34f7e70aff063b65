/*
 * A mutable record of one cache entry: only key is fixed, and the rest starts as no file name,
 * size 0, READY and not cached; AudioCacheMap guards access to it.
 */
package com.beltarel.hazatny;

/**
 * One audio item of the cache, keyed by its URI.
 */
public class CacheItem
{
	public enum ItemState
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public final String key;
	public String fileName = "";
	public int size;
	public ItemState state = ItemState.READY;
	public boolean cached;

	public CacheItem ( String key )
	{
		this.key = key;
	}

	/**
	 * An item that isn't there.
	 */
	public static CacheItem empty()
	{
		return new CacheItem ( "" );
	}
}
