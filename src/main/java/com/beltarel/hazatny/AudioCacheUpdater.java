/*
 * Records a finished download in a named cache file, which need not be the one in memory. It uses
 * the map registered for that file, or reads the file with AudioCacheLoader.load. It then marks
 * the item, writes the file back with AudioCacheSaver.save and broadcasts SAVED or ERROR with the
 * request's extras. Any other action answers ERROR without touching a file.
 */
package com.beltarel.hazatny;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY cached and downloaded, with its file at PATH, in the map of another
 * cache file (AUDIO_CACHE_FILENAME), saves that file and answers SAVED or ERROR with the extras it
 * was started with. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super ( "AudioCacheUpdater" );
	}

	@Override
	protected void onHandleIntent ( Intent intent )
	{
		startForeground ( AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.notification ( this ) );

		String result = "ERROR";
		if( "com.beltarel.hazatny.AudioCacheUpdater.action.SET_DOWNLOADED".equals ( intent.getAction () ) )
		{
			String fileName = intent.getStringExtra ( "com.beltarel.hazatny.extra.AUDIO_CACHE_FILENAME" );
			String key = intent.getStringExtra ( "com.beltarel.hazatny.extra.KEY" );
			String path = intent.getStringExtra ( "com.beltarel.hazatny.extra.PATH" );
			try
			{
				AudioCacheMap cacheMap = AudioCacheService.getCacheMap ( fileName );
				// A registered map also tells its status listener of the DOWNLOADED state; a map
				// loaded here has no listener and is dropped after saving.
				if( cacheMap == null )
					cacheMap = AudioCacheLoader.load ( this, fileName );

				// Only the name is stored, and getItemPath joins it to the map's directory, so
				// PATH has to lie directly in that folder to be found again.
				cacheMap.setItemFileName ( key, new File ( path ).getName () );
				cacheMap.setItemCached ( key, true );
				cacheMap.setItemState ( key, CacheItem.ItemState.DOWNLOADED );
				AudioCacheSaver.save ( this, fileName, cacheMap );
				result = "SAVED";
			}
			catch( IOException e )
			{
				e.printStackTrace ();
			}
		}

		Intent local = new Intent ( "com.beltarel.hazatny.AudioCacheUpdater.broadcast." + result );
		local.addCategory ( Intent.CATEGORY_DEFAULT );
		local.putExtras ( intent );
		LocalBroadcastManager.getInstance ( this ).sendBroadcast ( local );

		stopForeground ( true );
	}
}
