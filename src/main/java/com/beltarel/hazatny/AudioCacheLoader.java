/*
 * Handles load requests one at a time on the IntentService worker thread. Each request names a
 * cache file in the app's private files. load parses that file into a fresh map sized by
 * AudioCacheService.defaultCacheSize, and onHandleIntent registers the map under the file's name
 * with AudioCacheService.registerCacheMap. A local broadcast then reports the outcome with every
 * extra of the request copied, so receivers can match the reply to what they asked.
 * AudioCacheUpdater also calls load directly.
 */
package com.beltarel.hazatny;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file into a new map, registers it under the file's name and answers LOADED,
 * FILE_NOT_FOUND or ERROR with the extras it was started with.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super ( "AudioCacheLoader" );
	}

	static AudioCacheMap load ( Context context, String fileName ) throws IOException
	{
		AudioCacheMap cacheMap = new AudioCacheMap ( AudioCacheService.defaultCacheSize (), null );
		InputStream in = context.openFileInput ( fileName );
		try
		{
			cacheMap.read ( in );
		}
		finally
		{
			in.close ();
		}
		return cacheMap;
	}

	@Override
	protected void onHandleIntent ( Intent intent )
	{
		String fileName = intent.getStringExtra ( "com.beltarel.hazatny.extra.FILENAME" );
		String result = "ERROR";
		// A null or empty name skips everything and answers ERROR.
		if( fileName != null && fileName.length () > 0 )
		{
			// A file marked not found by AudioCacheService is never loaded again
			if( getSharedPreferences ( AudioCacheService.class.getSimpleName (), Context.MODE_PRIVATE ).getBoolean ( "notfound_" + fileName, false ) )
				result = "FILE_NOT_FOUND";
			else
			{
				try
				{
					AudioCacheService.registerCacheMap ( fileName, load ( this, fileName ) );
					result = "LOADED";
				}
				catch( FileNotFoundException e )
				{
					// Only a missing file answers FILE_NOT_FOUND; any other read failure,
					// including a malformed line, leaves ERROR.
					result = "FILE_NOT_FOUND";
				}
				catch( IOException e )
				{
					e.printStackTrace ();
				}
			}
		}

		Intent local = new Intent ( "com.beltarel.hazatny.AudioCacheLoader.broadcast." + result );
		local.addCategory ( Intent.CATEGORY_DEFAULT );
		local.putExtras ( intent );
		LocalBroadcastManager.getInstance ( this ).sendBroadcast ( local );
	}
}
