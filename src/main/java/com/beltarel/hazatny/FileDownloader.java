/*
 * Downloads one URL per request on the IntentService worker thread into the target file, reporting
 * by local broadcasts that copy the request's extras. A request may add an Accept header and a
 * list of MIME types to refuse. On any failure the partial file is deleted, and ERROR carries a
 * message in place of DOWNLOADED.
 */
package com.beltarel.hazatny;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one download after another, and reports DOWNLOADING,
 * PROGRESS, then DOWNLOADED or ERROR, each with the extras it was started with.
 */
public class FileDownloader extends IntentService
{
	private static final int PROGRESS_STEP = 65536;

	public FileDownloader()
	{
		super ( "FileDownloader" );
	}

	private Intent event ( Intent source, String name )
	{
		Intent local = new Intent ( "com.beltarel.hazatny.FileDownloader.broadcast." + name );
		local.addCategory ( Intent.CATEGORY_DEFAULT );
		local.putExtras ( source );
		return local;
	}

	private void sendProgress ( Intent source, long progress, long total )
	{
		Intent local = event ( source, "PROGRESS" );
		local.putExtra ( "com.beltarel.hazatny.extra.PROGRESS_BYTES", progress );
		local.putExtra ( "com.beltarel.hazatny.extra.TOTAL_BYTES", total );
		LocalBroadcastManager.getInstance ( this ).sendBroadcast ( local );
	}

	@Override
	protected void onHandleIntent ( Intent intent )
	{
		LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance ( this );
		String from = intent.getStringExtra ( "com.beltarel.hazatny.extra.FROM_URI" );
		File file = new File ( intent.getStringExtra ( "com.beltarel.hazatny.extra.TO_PATH" ) );
		// DOWNLOADING goes out before connecting, so it is heard even when the connection fails.
		broadcaster.sendBroadcast ( event ( intent, "DOWNLOADING" ) );

		String error = null;
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL ( from ).openConnection ();
			String accept = intent.getStringExtra ( "com.beltarel.hazatny.extra.ACCEPT_HEADER" );
			if( accept != null )
				connection.setRequestProperty ( "Accept", accept );

			int code = connection.getResponseCode ();
			String type = connection.getContentType ();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra ( "com.beltarel.hazatny.extra.UNACCEPTABLE_MIME_TYPES" );
			// Any code outside 200-299 fails before the body is read: 404 / 100 is 4. The type is
			// compared without parameters and in lower case, so audio/MPEG; charset=x matches
			// audio/mpeg, which means list entries must be lower case.
			if( code / 100 != 2 )
				error = "HTTP " + code + " " + connection.getResponseMessage ();
			else if( type != null && unacceptable != null && unacceptable.contains ( type.split ( ";" )[0].trim ().toLowerCase ( Locale.ROOT ) ) )
				error = "Unacceptable content type " + type;
			else
			{
				// This is -1 when the server sends no length, and it is passed on unchanged as
				// TOTAL_BYTES.
				long total = connection.getContentLength ();
				long progress = 0;
				long reported = 0;
				InputStream in = connection.getInputStream ();
				OutputStream out = new FileOutputStream ( file );
				try
				{
					byte[] buffer = new byte[8192];
					int count;
					while( ( count = in.read ( buffer ) ) > 0 )
					{
						out.write ( buffer, 0, count );
						progress += count;
						// With full 8192-byte reads the first report comes at 65536 bytes, on the
						// eighth read, and the next at 131072; shorter reads can push a report
						// past a multiple.
						if( progress - reported >= PROGRESS_STEP )
						{
							reported = progress;
							sendProgress ( intent, progress, total );
						}
					}
				}
				finally
				{
					out.close ();
					in.close ();
				}
				sendProgress ( intent, progress, total );
			}
		}
		catch( IOException e )
		{
			error = e.toString ();
		}
		finally
		{
			if( connection != null )
				connection.disconnect ();
		}

		if( error != null )
		{
			// Deletes whatever was written; there is nothing to delete when the failure came
			// before the file was opened.
			file.delete ();
			Intent local = event ( intent, "ERROR" );
			local.putExtra ( "com.beltarel.hazatny.extra.ERROR_MESSAGE", error );
			broadcaster.sendBroadcast ( local );
		}
		else
			broadcaster.sendBroadcast ( event ( intent, "DOWNLOADED" ) );
	}
}
