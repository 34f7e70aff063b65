/*
 * Saves a registered cache map to a private app file for each start request. onHandleIntent looks
 * the map up with AudioCacheService.getCacheMap and writes it through save. It then broadcasts
 * SAVED or ERROR with all the request's extras and leaves the foreground. AudioCacheUpdater shares
 * save, notification and NOTIFICATION_ID.
 */
package com.beltarel.hazatny;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to that file in the app's files and answers SAVED or
 * ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
	static final int NOTIFICATION_ID = 1;

	public AudioCacheSaver()
	{
		super ( "AudioCacheSaver" );
	}

	static Notification notification ( Context context )
	{
		return new NotificationCompat.Builder ( context, "audio_cache" )
			.setSmallIcon ( android.R.drawable.stat_sys_upload )
			.build ();
	}

	static void save ( Context context, String fileName, AudioCacheMap cacheMap ) throws IOException
	{
		// MODE_PRIVATE replaces any earlier content, and the stream is closed even when write
		// throws.
		OutputStream out = context.openFileOutput ( fileName, Context.MODE_PRIVATE );
		try
		{
			cacheMap.write ( out );
		}
		finally
		{
			out.close ();
		}
	}

	@Override
	protected void onHandleIntent ( Intent intent )
	{
		// Foreground starts before any work, so the whole request runs with the notification
		// shown.
		startForeground ( NOTIFICATION_ID, notification ( this ) );

		String fileName = intent.getStringExtra ( "com.beltarel.hazatny.extra.FILENAME" );
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap ( fileName );
		String result = "ERROR";
		// A name with no registered map answers ERROR and writes no file.
		if( cacheMap != null )
		{
			try
			{
				save ( this, fileName, cacheMap );
				result = "SAVED";
			}
			catch( IOException e )
			{
				e.printStackTrace ();
			}
		}

		Intent local = new Intent ( "com.beltarel.hazatny.AudioCacheSaver.broadcast." + result );
		local.addCategory ( Intent.CATEGORY_DEFAULT );
		local.putExtras ( intent );
		LocalBroadcastManager.getInstance ( this ).sendBroadcast ( local );

		stopForeground ( true );
	}
}
