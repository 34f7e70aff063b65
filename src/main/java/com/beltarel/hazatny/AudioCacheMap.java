/*
 * Keeps cache items in an access-ordered LinkedHashMap, so get and put move a key to the end and
 * the head is always the least recently used item. All map access runs under this object's lock,
 * and the status listener is called after that lock is released. AudioCacheSaver writes a map with
 * write, AudioCacheLoader fills a new one with read, and merge folds one map into another.
 */
package com.beltarel.hazatny;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items by key, least recently used first. Past its size the least recently used item
 * is dropped and its cached file deleted. Written and read as one line an item: key, file name,
 * size, state and cached flag, separated by tabs.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleted ( String key, String path, boolean success );
	}

	/**
	 * A size of 0 drops every item as soon as it is added, so this map stays empty.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap ( 0, null );

	AudioCacheApi.StatusListener statusListener;
	DeleteListener deleteListener;

	/**
	 * containsKey does not count as a use, so containsItem leaves the order alone while
	 * isItemCached, getItem and the setters refresh an item.
	 */
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap ( final int size, DeleteListener deleteListener )
	{
		this.deleteListener = deleteListener;
		items = new LinkedHashMap<String, CacheItem> ( 16, 0.75f, true )
		{
			@Override
			protected boolean removeEldestEntry ( Map.Entry<String, CacheItem> eldest )
			{
				// Runs after each new key: with size 3 the fourth key removes the head, leaving 3.
				// Putting an existing key again never grows the map, so it never evicts.
				if( size () <= size )
					return false;

				CacheItem item = eldest.getValue ();
				// Only an item marked cached with a file name owns a file; any other item is
				// dropped without a delete or a listener call.
				if( item.cached && item.fileName.length () > 0 )
				{
					File file = new File ( getDirectory (), item.fileName );
					boolean success = !file.exists () || file.delete ();
					DeleteListener listener = AudioCacheMap.this.deleteListener;
					if( listener != null )
						listener.onDeleted ( item.key, file.getAbsolutePath (), success );
				}
				return true;
			}
		};
	}

	public String getDirectory()
	{
		return new File ( Environment.getExternalStorageDirectory (), "AudioCache" ).getAbsolutePath ();
	}

	/**
	 * The hash of the key keeps two URIs with the same last segment apart.
	 */
	public String createFileName ( String key )
	{
		String name = Uri.parse ( key ).getLastPathSegment ();
		// For a key ending in a.mp3 this is the hex string of the key's hashCode, an underscore
		// and a.mp3; a URI with no path segment gives the hash and a bare underscore.
		return Integer.toHexString ( key.hashCode () ) + "_" + ( name != null ? name : "" );
	}

	/**
	 * Returns the stored item, adding a new one when the key is missing; every caller holds the
	 * lock, so an eviction this put triggers runs under it too.
	 */
	private CacheItem item ( String key )
	{
		CacheItem item = items.get ( key );
		if( item == null )
		{
			item = new CacheItem ( key );
			items.put ( key, item );
		}
		return item;
	}

	private void stateChanged ( String key, CacheItem.ItemState state )
	{
		AudioCacheApi.StatusListener listener = statusListener;
		if( listener != null )
			listener.onStatusChanged ( key, state );
	}

	public void setItemState ( String key, CacheItem.ItemState state )
	{
		synchronized( this )
		{
			item ( key ).state = state;
		}
		stateChanged ( key, state );
	}

	public void setItemSizeAndState ( String key, int size, CacheItem.ItemState state )
	{
		synchronized( this )
		{
			CacheItem item = item ( key );
			item.size = size;
			item.state = state;
		}
		stateChanged ( key, state );
	}

	public synchronized void setItemSize ( String key, int size )
	{
		item ( key ).size = size;
	}

	public synchronized void setItemCached ( String key, boolean cached )
	{
		item ( key ).cached = cached;
	}

	public synchronized void setItemFileName ( String key, String fileName )
	{
		item ( key ).fileName = fileName;
	}

	public synchronized boolean containsItem ( String key )
	{
		return items.containsKey ( key );
	}

	public synchronized boolean isItemCached ( String key )
	{
		CacheItem item = items.get ( key );
		return ( item != null && item.cached );
	}

	public synchronized String getItemPath ( String key )
	{
		CacheItem item = items.get ( key );
		if( item == null || item.fileName.length () <= 0 )
			return "";
		return new File ( getDirectory (), item.fileName ).getAbsolutePath ();
	}

	public synchronized String getItemName ( String key )
	{
		CacheItem item = items.get ( key );
		return ( item != null ? item.fileName : "" );
	}

	public synchronized CacheItem getItem ( String key )
	{
		CacheItem item = items.get ( key );
		return ( item != null ? item : CacheItem.empty () );
	}

	private synchronized List<CacheItem> getItems()
	{
		// Copies the values under this map's lock, so merge never holds its own lock and the other
		// map's at once.
		return new ArrayList<CacheItem> ( items.values () );
	}

	/**
	 * Adds the other map's items that this one lacks.
	 */
	public void merge ( AudioCacheMap other )
	{
		List<CacheItem> others = other.getItems ();
		synchronized( this )
		{
			for( CacheItem item : others )
			{
				// Items already here win. Added items are the same objects the other map holds, so
				// the two maps share them afterwards, and each put may evict this map's eldest
				// item.
				if( !items.containsKey ( item.key ) )
					items.put ( item.key, item );
			}
		}
	}

	public synchronized void write ( OutputStream out ) throws IOException
	{
		Writer writer = new OutputStreamWriter ( out, "UTF-8" );
		for( CacheItem item : items.values () )
			writer.write ( item.key + "\t" + item.fileName + "\t" + item.size + "\t" + item.state.name () + "\t" + item.cached + "\n" );
		writer.flush ();
	}

	public synchronized void read ( InputStream in ) throws IOException
	{
		BufferedReader reader = new BufferedReader ( new InputStreamReader ( in, "UTF-8" ) );
		String line;
		while( ( line = reader.readLine () ) != null )
		{
			// Limit -1 keeps trailing empty fields, so an empty file name still gives five fields.
			// The first bad line throws, and the items read before it stay in the map.
			String[] fields = line.split ( "\t", -1 );
			if( fields.length != 5 )
				throw new IOException ( "Bad cache line: " + line );
			CacheItem item = new CacheItem ( fields[0] );
			item.fileName = fields[1];
			item.cached = Boolean.parseBoolean ( fields[4] );
			try
			{
				// NumberFormatException is an IllegalArgumentException, so this one catch covers a
				// bad size and an unknown state name alike.
				item.size = Integer.parseInt ( fields[2] );
				item.state = CacheItem.ItemState.valueOf ( fields[3] );
			}
			catch( IllegalArgumentException e )
			{
				throw new IOException ( "Bad cache line: " + line, e );
			}
			items.put ( item.key, item );
		}
	}
}
