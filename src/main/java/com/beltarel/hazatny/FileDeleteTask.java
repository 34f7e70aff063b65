/*
 * Deletes one path on AsyncTask's background thread, then calls the optional listener on the main
 * thread with the result.
 */
package com.beltarel.hazatny;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the path it is given off the main thread and hands the outcome to its listener on the
 * main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteResultListener
	{
		void onResult ( boolean success );
	}

	private final DeleteResultListener listener;

	public FileDeleteTask ( DeleteResultListener listener )
	{
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground ( String... paths )
	{
		// Only the first path is used; File.delete gives false for a missing file or a non-empty
		// folder.
		return new File ( paths[0] ).delete ();
	}

	@Override
	protected void onPostExecute ( Boolean success )
	{
		if( listener != null )
			listener.onResult ( success );
	}
}
