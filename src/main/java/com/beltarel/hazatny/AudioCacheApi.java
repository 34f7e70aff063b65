/*
 * The calls a bound client makes on the audio cache, nearly all taking an item's URI key: changing
 * an item's size, state or flag, asking whether it exists or is cached and where its file is,
 * deleting it, and starting downloads, optionally with autoplay.
 */
package com.beltarel.hazatny;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService can do with the cache.
 */
public interface AudioCacheApi
{
	interface StatusListener
	{
		void onStatusChanged ( String key, CacheItem.ItemState state );
	}

	void setItemSize ( String key, int size );

	void setItemState ( String key, CacheItem.ItemState state );

	void setItemSizeAndState ( String key, int size, CacheItem.ItemState state );

	void setItemFlag ( String key, boolean value );

	boolean containsItem ( String key );

	boolean isItemCached ( String key );

	String getItemPath ( String key );

	String getItemName ( String key );

	CacheItem getItem ( String key );

	boolean deleteItem ( String key );

	boolean downloadFile ( String key );

	String getCacheDirectory();

	boolean download ( String from, boolean forceOverwrite, boolean autoplay, PendingIntent autoplayIntent );
}
