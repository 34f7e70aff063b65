/*
 * Android service that keeps an in-memory map of audio items keyed by source URI, starts their
 * downloads, and has that map loaded and saved by separate loader, saver and updater services. It
 * talks to those services only through local broadcasts: four inner receivers, registered in
 * onCreate and unregistered in onDestroy, read their results, update activeMap, the
 * pending-download set and the counters, and rebroadcast AudioCache events for the rest of the
 * app. A static registry maps cache file names to maps, so that the worker services and this
 * service reach the same map object. Downloads share one foreground notification counted by
 * activeDownloads; when the count falls to zero the map is saved if it changed and foreground
 * ends. Loads and saves in flight are tracked by loadingFile and savingFile, and a name held in
 * queuedLoadFile is loaded once a save finishes.
 */
package com.beltarel.hazatny;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Name of the cache file whose map is active, set at the end of activateCache; downloads are
	 * tagged with it so FileDownloaderReceiver can tell whether a broadcast belongs to the current
	 * cache.
	 */
	String cacheFileName = "";

	/**
	 * Handles AudioCacheSaver results. Only a broadcast for the name in savingFile is acted on.
	 * Each outcome clears savingFile and then starts any load waiting in queuedLoadFile.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive ( Context context, Intent intent )
		{
			String action = intent.getAction ();
			if( "com.beltarel.hazatny.AudioCacheSaver.broadcast.SAVED".equals ( action ) )
			{
				String file = intent.getStringExtra ( "com.beltarel.hazatny.extra.FILENAME" );
				// Broadcasts for any other file name, or with no name, are ignored and leave
				// savingFile as it is.
				if( file != null && file.equals ( savingFile ) )
				{
					// The save counts from its start, so changes made while it ran stay unsaved.
					lastSaveTime = saveStartTime;
					Intent local = new Intent ();
					local.setAction ( "com.beltarel.hazatny.AudioCache.broadcast.SAVED" );
					local.addCategory ( Intent.CATEGORY_DEFAULT );
					local.putExtra ( "com.beltarel.hazatny.extra.FILENAME", file );
					broadcaster.sendBroadcast ( local );

					// startSaving refuses a file whose name equals savingFile, so clearing it here
					// lets the same file be saved again.
					savingFile = "";

					if( queuedLoadFile != null && queuedLoadFile.length () > 0 )
					{
						loadCache ( queuedLoadFile );
						queuedLoadFile = "";
					}
				}
			}
			else if( "com.beltarel.hazatny.AudioCacheSaver.broadcast.CANCELLED".equals ( action ) )
			{
				String file = intent.getStringExtra ( "com.beltarel.hazatny.extra.FILENAME" );
				if( file != null && file.equals ( savingFile ) )
				{
					broadcastCancelled ( file );
					savingFile = "";
					if( queuedLoadFile != null && queuedLoadFile.length () > 0 )
					{
						loadCache ( queuedLoadFile );
						queuedLoadFile = "";
					}
				}
			}
			else if( "com.beltarel.hazatny.AudioCacheSaver.broadcast.ERROR".equals ( action ) )
			{
				String file = intent.getStringExtra ( "com.beltarel.hazatny.extra.FILENAME" );
				if( file != null && file.equals ( savingFile ) )
				{
					broadcastError ();
					savingFile = "";
					if( queuedLoadFile != null && queuedLoadFile.length () > 0 )
					{
						loadCache ( queuedLoadFile );
						queuedLoadFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results for two kinds of load: a normal load of the current cache
	 * file, and a merge-and-delete load, flagged by an extra, whose items are folded into the
	 * active map.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive ( Context context, Intent intent )
		{
			String action = intent.getAction ();

			if( "com.beltarel.hazatny.AudioCacheLoader.broadcast.LOADED".equals ( action ) )
			{
				String file = intent.getStringExtra ( "com.beltarel.hazatny.extra.FILENAME" );
				if( file != null && file.length () > 0 )
				{
					boolean mergeAndDelete = intent.getBooleanExtra ( "com.beltarel.hazatny.extra.MERGE_AND_DELETE", false );
					if( mergeAndDelete )
					{
						// mergeAndDeleteCache fails for the current file or a file with no
						// registered map; only on success is the change time bumped, so
						// hasChangedSinceSave makes the merged map get saved.
						if( mergeAndDeleteCache ( file ) )
						{
							lastChangeTime = System.currentTimeMillis ();
							broadcastLoaded ( file );
						}
					}
					// Only process if current
					else if( file.equals ( cacheFileName ) )
					{
						// activateCache now finds the loaded map in the registry and, with
						// loadExistingItems true, merges the items already in activeMap into it,
						// so items added while the load ran are kept.
						activateCache ( file, true );
						if( file.equals ( queuedLoadFile ) )
							queuedLoadFile = "";

						lastChangeTime = System.currentTimeMillis ();
						broadcastLoaded ( file );

						// Clearing loadingFile lets loadCache start the same name again; it skips
						// a name equal to loadingFile.
						loadingFile = "";
					}
					else if( file.equals ( loadingFile ) )
						loadingFile = "";
				}
			}
			else if( "com.beltarel.hazatny.AudioCacheLoader.broadcast.CANCELLED".equals ( action ) )
			{
				String file = intent.getStringExtra ( "com.beltarel.hazatny.extra.FILENAME" );
				if( file != null && file.equals ( loadingFile ) )
				{
					broadcastCancelled ( file );
					loadingFile = "";
				}
			}
			else if( "com.beltarel.hazatny.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals ( action ) )
			{
				String file = intent.getStringExtra ( "com.beltarel.hazatny.extra.FILENAME" );
				boolean mergeAndDelete = intent.getBooleanExtra ( "com.beltarel.hazatny.extra.MERGE_AND_DELETE", false );
				// A missing merge source is recorded in preferences and reports no error; only a
				// missing file for the load in flight broadcasts an error.
				if( mergeAndDelete )
				{
					// Remember that the file was not found
					markNotFound ( AudioCacheService.this, file );
				}
				else if( file != null && file.equals ( loadingFile ) )
				{
					broadcastError ();
					loadingFile = "";
				}
			}
			else if( "com.beltarel.hazatny.AudioCacheLoader.broadcast.ERROR".equals ( action ) )
			{
				String file = intent.getStringExtra ( "com.beltarel.hazatny.extra.FILENAME" );
				boolean mergeAndDelete = intent.getBooleanExtra ( "com.beltarel.hazatny.extra.MERGE_AND_DELETE", false );
				// Errors from merge-and-delete loads are dropped; only a failed normal load of
				// loadingFile is reported and cleared.
				if( !mergeAndDelete )
				{
					if( file != null && file.equals ( loadingFile ) )
					{
						broadcastError ();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results. That service records a download in a cache file other
	 * than the active one (see sendDownloadedToUpdater); KEY carries the source URI and PATH the
	 * local file.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive ( Context context, Intent intent )
		{
			String action = intent.getAction ();

			if( "com.beltarel.hazatny.AudioCacheUpdater.broadcast.SAVED".equals ( action ) )
			{
				String from = intent.getStringExtra ( "com.beltarel.hazatny.extra.KEY" );
				if( from != null && from.length () > 0 )
				{
					String to = intent.getStringExtra ( "com.beltarel.hazatny.extra.PATH" );
					boolean play = intent.getBooleanExtra ( "com.beltarel.hazatny.extra.AUTOPLAY", false );
					// The autoplay PendingIntent copied from the download is fired here; a
					// cancelled PendingIntent is ignored.
					if( play )
					{
						PendingIntent pendingIntent = intent.getParcelableExtra ( "com.beltarel.hazatny.extra.AUTOPLAY_INTENT" );
						if( pendingIntent != null )
						{
							try
							{
								pendingIntent.send ();
							}
							catch( PendingIntent.CanceledException e )
							{
							}
						}
					}

					// Only a key still pending releases a download count. When
					// FileDownloaderReceiver already removed the key and decremented, this report
					// just rebroadcasts, so one download never decrements twice.
					if( isPendingDownload ( from ) )
					{
						removePendingDownload ( from );
						broadcastDownloaded ( from, to );
						decrementActiveDownloads ();
					}
					else
					{
						broadcastDownloaded ( from, to );
					}
				}
			}
			else if( "com.beltarel.hazatny.AudioCacheUpdater.broadcast.CANCELLED".equals ( action ) )
			{
				String from = intent.getStringExtra ( "com.beltarel.hazatny.extra.KEY" );
				if( from != null && from.length () > 0 )
				{
					if( isPendingDownload ( from ) )
					{
						removePendingDownload ( from );
						decrementActiveDownloads ();
					}
				}
			}
			else if( "com.beltarel.hazatny.AudioCacheUpdater.broadcast.ERROR".equals ( action ) )
			{
				String from = intent.getStringExtra ( "com.beltarel.hazatny.extra.KEY" );
				if( from != null && from.length () > 0 )
				{
					if( isPendingDownload ( from ) )
					{
						removePendingDownload ( from );
						decrementActiveDownloads ();
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts. current is true when the download was tagged with the
	 * active cache file; a broadcast for another file is still acted on when activeMap holds its
	 * URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive ( Context context, Intent intent )
		{
			String action = intent.getAction ();

			String cacheFile = intent.getStringExtra ( "com.beltarel.hazatny.extra.AUDIO_CACHE_FILENAME" );
			boolean current = ( cacheFile != null && cacheFile.equals ( cacheFileName ) );

			if( "com.beltarel.hazatny.FileDownloader.broadcast.DOWNLOADING".equals ( action ) )
			{
				String from = intent.getStringExtra ( "com.beltarel.hazatny.extra.FROM_URI" );
				if( from != null && from.length () > 0 && ( current || activeMap.containsItem ( from ) ) )
				{
					String fileName = intent.getStringExtra ( "com.beltarel.hazatny.extra.TO_PATH" );

					// Marking the URI pending here also makes a later download() call for it
					// return early.
					activeMap.setItemState ( from, CacheItem.ItemState.DOWNLOADING );
					addPendingDownload ( from );

					Intent local = new Intent ();
					local.setAction ( "com.beltarel.hazatny.AudioCache.broadcast.DOWNLOADING" );
					local.addCategory ( Intent.CATEGORY_DEFAULT );
					local.putExtra ( "com.beltarel.hazatny.extra.FROM_URI", from );
					local.putExtra ( "com.beltarel.hazatny.extra.TO_PATH", fileName );
					broadcaster.sendBroadcast ( local );
				}
			}

			if( "com.beltarel.hazatny.FileDownloader.broadcast.DOWNLOADED".equals ( action ) )
			{
				String from = intent.getStringExtra ( "com.beltarel.hazatny.extra.FROM_URI" );
				if( from != null && from.length () > 0 )
				{
					if( current || activeMap.containsItem ( from ) )
					{
						String fileName = intent.getStringExtra ( "com.beltarel.hazatny.extra.TO_PATH" );

						// The cached flag is set before the state, so a status listener fired by
						// the state change already sees the item as cached.
						activeMap.setItemCached ( from, true );
						activeMap.setItemState ( from, CacheItem.ItemState.DOWNLOADED );

						// Play automatically?
						boolean play = intent.getBooleanExtra ( "com.beltarel.hazatny.extra.AUTOPLAY", false );
						if( play )
						{
							PendingIntent pendingIntent = intent.getParcelableExtra ( "com.beltarel.hazatny.extra.AUTOPLAY_INTENT" );
							if( pendingIntent != null )
							{
								try
								{
									pendingIntent.send ();
								}
								catch( PendingIntent.CanceledException e )
								{
								}
							}
						}

						// Computed before removePendingDownload, which would make
						// isPendingDownload false. For the current cache file a count is released
						// whether or not the key was pending.
						boolean pending = ( current || isPendingDownload ( from ) );

						removePendingDownload ( from );
						broadcastDownloaded ( from, fileName );

						if( pending )
							decrementActiveDownloads ();
					}

					// Runs even when activeMap also held the URI, so the owning cache file records
					// the download as well.
					if( !current )
					{
						// Download belongs to another cache file. Update its
						// status there
						String fileName = intent.getStringExtra ( "com.beltarel.hazatny.extra.TO_PATH" );
						sendDownloadedToUpdater ( cacheFile, from, fileName, intent );
					}
				}
			}
			else if( "com.beltarel.hazatny.FileDownloader.broadcast.PROGRESS".equals ( action ) )
			{
				String from = intent.getStringExtra ( "com.beltarel.hazatny.extra.FROM_URI" );
				if( from != null && from.length () > 0 && ( current || activeMap.containsItem ( from ) ) )
				{
					long progress = intent.getLongExtra ( "com.beltarel.hazatny.extra.PROGRESS_BYTES", 0 );
					long total = intent.getLongExtra ( "com.beltarel.hazatny.extra.TOTAL_BYTES", 0 );
					String fileName = intent.getStringExtra ( "com.beltarel.hazatny.extra.TO_PATH" );
					if( fileName != null )
						fileName = fileNameOf ( fileName );
					else
						fileName = "";

					// Reuses the shared builder under the same notification id as the foreground
					// notification, so progress replaces it; for example 512000 of 1024000 bytes
					// shows the bar half full with the file's name.
					Notification notification = getNotificationBuilder ().setContentText ( fileName ).setProgress ( (int)total, (int)progress, false ).build ();
					notificationManager.notify ( R.id.audio_download_notification, notification );
				}
			}
			else if( "com.beltarel.hazatny.FileDownloader.broadcast.CANCELLED".equals ( action ) )
			{
				String from = intent.getStringExtra ( "com.beltarel.hazatny.extra.FROM_URI" );
				if( from != null && from.length () > 0 )
				{
					if( current || activeMap.containsItem ( from ) )
					{
						activeMap.setItemState ( from, CacheItem.ItemState.CANCELLED );
						// Same release rule as for DOWNLOADED: the current cache always releases a
						// count, others only while the key is pending.
						if( current || isPendingDownload ( from ) )
						{
							removePendingDownload ( from );
							decrementActiveDownloads ();
						}
					}
				}
			}
			else if( "com.beltarel.hazatny.FileDownloader.broadcast.ERROR".equals ( action ) )
			{
				String from = intent.getStringExtra ( "com.beltarel.hazatny.extra.FROM_URI" );
				if( from != null && from.length () > 0 )
				{
					if( current || activeMap.containsItem ( from ) )
					{
						activeMap.setItemState ( from, CacheItem.ItemState.ERROR );

						// With a message, the error broadcast carries the message and the URI;
						// without one, broadcastError sends the generic error with an empty FILE.
						String message = intent.getStringExtra ( "com.beltarel.hazatny.extra.ERROR_MESSAGE" );
						if( message != null && message.length () > 0 )
						{
							Intent local = new Intent ();
							local.setAction ( "com.beltarel.hazatny.AudioCache.broadcast.ERROR" );
							local.addCategory ( Intent.CATEGORY_DEFAULT );
							local.putExtra ( "com.beltarel.hazatny.extra.ERROR_MESSAGE", message );
							local.putExtra ( "com.beltarel.hazatny.extra.FILE", from );
							broadcaster.sendBroadcast ( local );
						}
						else
							broadcastError ();

						if( current || isPendingDownload ( from ) )
						{
							removePendingDownload ( from );
							decrementActiveDownloads ();
						}
					}
				}
			}
		}
	}

	/**
	 * Passed as the first constructor argument of every map this service creates, and returned by
	 * defaultCacheSize.
	 */
	private static final int DEFAULT_CACHE_SIZE = 1024;
	/**
	 * Static registry shared by every instance, created on first registration and null until then,
	 * so readers check for null. ConcurrentHashMap allows access from other threads.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * URIs whose download has started and not yet ended. It is set to null whenever it empties, so
	 * every reader checks for null.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Times in milliseconds. hasChangedSinceSave compares lastChangeTime with lastSaveTime; a save
	 * finished counts only from saveStartTime, so with a change at 1000 and a save started at 900,
	 * the map still counts as changed.
	 */
	private long lastSaveTime;
	private long saveStartTime;
	private long lastChangeTime;
	/**
	 * Open download sessions holding the foreground notification; raised by
	 * startDownloadForeground, lowered by decrementActiveDownloads and never below zero.
	 */
	private int activeDownloads;

	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Given to every map this service activates; turns a map's delete results into DELETED or
	 * ERROR broadcasts.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public void onDeleted ( String key, String path, boolean success )
		{
			if( success )
				broadcastDeleted ( key, path );
			else
				broadcastErrorMessage ( key, getString ( R.string.unable_to_delete_file, path ) );
		}
	};

	/**
	 * Replaced by activateCache and mergeAndDeleteCache and set to null in onDestroy, which is why
	 * the API methods below check for null.
	 */
	AudioCacheMap activeMap = new AudioCacheMap ( DEFAULT_CACHE_SIZE, deleteListener );
	/**
	 * Name of the file whose save or load is in flight, or empty when none; both are reset when
	 * their receivers are registered or unregistered.
	 */
	private String savingFile;
	private String loadingFile;

	/**
	 * Set in onCreate; every event this service sends stays inside the app.
	 */
	LocalBroadcastManager broadcaster;

	private NotificationManager notificationManager;
	/**
	 * Built once on first use and shared by the foreground and progress notifications.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Optional extra listener, called after the STATUS_CHANGE broadcast when non-null.
	 */
	private AudioCacheApi.StatusListener statusListener;

	/**
	 * Name of a cache file to load once the running save finishes; empty when none.
	 */
	private String queuedLoadFile = "";

	/**
	 * Installed as the active map's status listener. It records the change time first, so the next
	 * save includes the change, then broadcasts the new state and forwards it.
	 */
	private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener()
	{
		@Override
		public void onStatusChanged( String key, CacheItem.ItemState state )
		{
			lastChangeTime = System.currentTimeMillis ();

			Intent intent = new Intent ();
			intent.setAction ( "com.beltarel.hazatny.AudioCache.broadcast.STATUS_CHANGE" );
			intent.addCategory ( Intent.CATEGORY_DEFAULT );
			intent.putExtra ( "com.beltarel.hazatny.extra.STATUS", state.name () );
			intent.putExtra ( "com.beltarel.hazatny.extra.FILE", key );
			broadcaster.sendBroadcast ( intent );

			if( statusListener != null )
				statusListener.onStatusChanged ( key, state );
		}
	};

	static int defaultCacheSize()
	{
		return DEFAULT_CACHE_SIZE;
	}

	/**
	 * Each call must be matched by exactly one decrementActiveDownloads, which ends foreground
	 * once the count reaches zero.
	 */
	private void startDownloadForeground ( Notification notification )
	{
		++activeDownloads;

		startForeground ( R.id.audio_download_notification, notification );
	}

	/**
	 * Sends a download for another cache file to AudioCacheUpdater. All extras of the downloader
	 * broadcast, including autoplay ones, are copied first, then the three keys are written, so
	 * they override copied values. Nothing is sent unless all three strings are non-empty.
	 */
	private void sendDownloadedToUpdater ( String cacheFileName, String from, String to, Intent source )
	{
		if( cacheFileName != null && !cacheFileName.isEmpty () &&
			from != null && !from.isEmpty () &&
			to != null && !to.isEmpty () )
		{
			Intent intent = new Intent ( "com.beltarel.hazatny.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.getApplicationContext (), AudioCacheUpdater.class );
			if( source != null )
				intent.putExtras ( source.getExtras () );

			intent.putExtra ( "com.beltarel.hazatny.extra.AUDIO_CACHE_FILENAME", cacheFileName );
			intent.putExtra ( "com.beltarel.hazatny.extra.KEY", from );
			intent.putExtra ( "com.beltarel.hazatny.extra.PATH", to );

			ContextCompat.startForegroundService ( this, intent );
		}
	}

	/**
	 * An empty or null name is ignored; a null map removes the entry for that name.
	 */
	public static void registerCacheMap ( String fileName, AudioCacheMap cacheMap )
	{
		if( fileName == null || fileName.length () <= 0 )
			return;

		// Ensure list of cache maps
		if( cacheMaps == null )
			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap> ();

		if( cacheMap != null )
			cacheMaps.put ( fileName, cacheMap );
		else
			cacheMaps.remove ( fileName );
	}

	// Remembers that the cache file was looked for and not found
	private static void markNotFound ( Context context, String key )
	{
		if( key != null && key.length () > 0 )
		{
			// Stored in a private preferences file named after this class under the key
			// "notfound_" plus the name; apply writes it asynchronously.
			SharedPreferences prefs = context.getSharedPreferences ( AudioCacheService.class.getSimpleName (), Context.MODE_PRIVATE );
			if( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit ();
				if( editor != null )
				{
					editor.putBoolean ( "notfound_" + key, true );
					editor.apply ();
				}
			}
		}
	}

	/**
	 * These AudioCacheApi setters delegate to activeMap and do nothing after onDestroy has set it
	 * to null.
	 */
	@Override
	public final void setItemSize ( String key, int size )
	{
		if( activeMap != null )
			activeMap.setItemSize ( key, size );
	}

	@Override
	public final void setItemState ( String key, CacheItem.ItemState state )
	{
		if( activeMap != null )
			activeMap.setItemState ( key, state );
	}

	@Override
	public final void setItemSizeAndState ( String key, int size, CacheItem.ItemState state )
	{
		if( activeMap != null )
			activeMap.setItemSizeAndState ( key, size, state );
	}

	/**
	 * The flag maps to the item's cached flag.
	 */
	@Override
	public final void setItemFlag ( String key, boolean value )
	{
		if( activeMap != null )
			activeMap.setItemCached ( key, value );
	}

	/**
	 * The getters return fixed defaults when there is no active map: false, an empty string, or
	 * CacheItem.empty().
	 */
	@Override
	public final boolean containsItem ( String key )
	{
		return ( activeMap != null ? activeMap.containsItem ( key ) : false );
	}

	@Override
	public final boolean isItemCached ( String key )
	{
		return ( activeMap != null ? activeMap.isItemCached ( key ) : false );
	}

	@Override
	public final String getItemPath ( String key )
	{
		return ( activeMap != null ? activeMap.getItemPath ( key ) : "" );
	}

	@Override
	public final String getItemName ( String key )
	{
		return ( activeMap != null ? activeMap.getItemName ( key ) : "" );
	}

	@Override
	public final CacheItem getItem ( String key )
	{
		return ( activeMap != null ? activeMap.getItem ( key ) : CacheItem.empty () );
	}

	/**
	 * Returns false when there is no map, no key, no connection or the item is not cached. Returns
	 * true when there is nothing to delete or deletion has started; the outcome of an actual
	 * delete arrives later through the listener.
	 */
	@Override
	public final boolean deleteItem ( String key )
	{
		if( activeMap == null )
			return false;

		if( key == null || key.length () <= 0 )
			return false;

		if( !ConnectivityChecker.isConnected () )
			return false;

		if( !activeMap.isItemCached ( key ) )
			return false;

		final String path = activeMap.getItemPath ( key );
		// With no recorded path this counts as done, and the item is left unchanged.
		if( path == null || path.length () <= 0 )
			return true;

		File file = new File ( path );
		// A file already gone is handled at once: the item is reset to uncached and READY without
		// a delete task.
		if( !file.exists () )
		{
			activeMap.setItemCached ( key, false );
			activeMap.setItemState ( key, CacheItem.ItemState.READY );
			return true;
		}

		// Runs when FileDeleteTask reports; the item is reset only on success, otherwise an error
		// naming the path is broadcast.
		FileDeleteTask.DeleteResultListener listener = new FileDeleteTask.DeleteResultListener()
		{
			@Override
			public void onResult ( boolean success )
			{
				// Set status to reflect deletion result
				if( success )
				{
					activeMap.setItemCached ( key, false );
					activeMap.setItemState ( key, CacheItem.ItemState.READY );
					broadcastDeleted ( key, path );
				}
				else
					broadcastErrorMessage ( key, getString ( R.string.unable_to_delete_file, path ) );
			}
		};

		FileDeleteTask task = new FileDeleteTask ( listener );
		task.execute ( path );

		return true;
	}

	/**
	 * Plain download: no overwrite, no autoplay.
	 */
	@Override
	public final boolean downloadFile ( String key )
	{
		return download ( key, false, false, null );
	}

	final boolean isPendingDownload ( String key )
	{
		return ( pendingDownloads != null && key != null && pendingDownloads.contains ( key ) );
	}

	private void removePendingDownload ( String key )
	{
		if( pendingDownloads != null )
		{
			pendingDownloads.remove ( key );
			if( pendingDownloads.isEmpty () )
				pendingDownloads = null;
		}
	}

	/**
	 * When the count reaches zero it is clamped there, so extra calls cannot drive it negative,
	 * the map is saved if anything changed, and stopForeground(true) removes the notification.
	 */
	private void decrementActiveDownloads()
	{
		--activeDownloads;
		if( activeDownloads <= 0 )
		{
			activeDownloads = 0;

			// Full save if anything changed
			saveIfChanged ();

			stopForeground ( true );
		}
	}

	/**
	 * Returns the part after the last separator, for example "/a/b/song.mp3" gives "song.mp3". A
	 * backslash is only searched for when there is no forward slash; a path with neither is
	 * returned whole.
	 */
	private static String fileNameOf ( String path )
	{
		if( path == null )
			return "";

		int slash = path.lastIndexOf ( '/' );
		if( slash < 0 )
			slash = path.lastIndexOf ( '\\' );
		if( slash >= 0 )
			return path.substring ( slash + 1 );

		return path;
	}

	private void addPendingDownload ( String key )
	{
		if( pendingDownloads == null )
			pendingDownloads = new ArraySet<String> ();
		pendingDownloads.add ( key );
	}

	@Override
	public final String getCacheDirectory()
	{
		return ( activeMap != null ? activeMap.getDirectory () : "" );
	}

	/**
	 * Returns true when the URI is already pending, already cached with its file present, or a
	 * download was started; false for an empty key, no map or no connection.
	 */
	@Override
	public final boolean download ( String from, boolean forceOverwrite, boolean autoplay, PendingIntent autoplayIntent )
	{
		if( isPendingDownload ( from ) )
		{
			// Prevents double downloads
			return true;
		}

		Notification notification = getNotificationBuilder ()
			.setContentText ( "" )
			.build ();
		// The foreground notification is started and counted before the cache and connectivity
		// checks, so the early returns end it again.
		startDownloadForeground ( notification );

		if( activeMap != null && from != null && from.length () > 0 )
		{
			// forceOverwrite only skips this already-cached shortcut; a cached item whose file is
			// missing falls through to a new download.
			if( !forceOverwrite && activeMap.isItemCached ( from ) )
			{
				String path = activeMap.getItemPath ( from );
				File file = new File ( path );
				if( file.exists () )
				{
					activeMap.setItemState ( from, CacheItem.ItemState.READY );
					notifyAlreadyInCache ( from, path );
					decrementActiveDownloads ();
					return true;
				}
			}

			// Without a connection the method falls through to the decrement below and returns
			// false.
			if( ConnectivityChecker.isConnected () )
			{
				activeMap.setItemState ( from, CacheItem.ItemState.QUEUED );

				File directory = new File ( activeMap.getDirectory () );
				directory.mkdirs ();

				// The file name must be stored before getItemPath is read for TO_PATH below, or
				// the path would not match the new name.
				String fileName = activeMap.createFileName ( from );

				activeMap.setItemFileName ( from, fileName );

				Intent intent = new Intent ( this, FileDownloader.class );
				intent.putExtra ( "com.beltarel.hazatny.extra.FROM_URI", from );
				intent.putExtra ( "com.beltarel.hazatny.extra.TO_PATH", activeMap.getItemPath ( from ) );
				intent.putExtra ( "com.beltarel.hazatny.extra.ACCEPT_HEADER", "audio/*" );
				intent.putExtra ( "com.beltarel.hazatny.extra.AUTOPLAY", autoplay );
				// This tag lets FileDownloaderReceiver compute current for every broadcast of this
				// download.
				intent.putExtra ( "com.beltarel.hazatny.extra.AUDIO_CACHE_FILENAME", cacheFileName );
				intent.putExtra ( "com.beltarel.hazatny.extra.TIMESTAMP", System.currentTimeMillis () );
				if( autoplayIntent != null )
					intent.putExtra ( "com.beltarel.hazatny.extra.AUTOPLAY_INTENT", autoplayIntent );
				// The downloader is always sent OVERWRITE false; forceOverwrite has no effect
				// beyond the cache check above.
				intent.putExtra ( "com.beltarel.hazatny.extra.OVERWRITE", false );

				ArrayList<String> unacceptable = new ArrayList<String> ();
				unacceptable.add ( "text/html" ); // Prevent HTML files from
													// being downloaded
				intent.putStringArrayListExtra ( "com.beltarel.hazatny.extra.UNACCEPTABLE_MIME_TYPES", unacceptable );

				startService ( intent );

				// The DOWNLOADING broadcast adds the key again; ArraySet ignores the duplicate.
				addPendingDownload ( from );

				return true;
			}
		}

		decrementActiveDownloads ();
		return false;
	}

	/**
	 * With no registered map, a new empty map replaces activeMap without merging, whatever
	 * loadExistingItems says, is registered and is loaded asynchronously. When LOADED arrives,
	 * this runs again, finds the registered map and skips the merge if it is the same object as
	 * activeMap.
	 */
	final void activateCache ( String fileName, boolean loadExistingItems )
	{
		AudioCacheMap cacheMap = getCacheMap ( fileName );
		if( cacheMap == null )
		{
			// Create and load cache map from file
			activeMap = new AudioCacheMap ( defaultCacheSize (), deleteListener );
			activeMap.statusListener = statusCallback;
			registerCacheMap ( fileName, activeMap );
			loadCache ( fileName );
		}
		else
		{
			cacheMap.deleteListener = deleteListener;
			cacheMap.statusListener = statusCallback;

			// Merge existing with cache map just loaded
			if( loadExistingItems && activeMap != null )
			{
				if( cacheMap != activeMap )
					cacheMap.merge ( activeMap );
			}
			activeMap = cacheMap;
		}

		// Set last in both branches, after activeMap is in place.
		cacheFileName = fileName;
	}

	/**
	 * Returns null for an empty name or before any map is registered.
	 */
	public static AudioCacheMap getCacheMap ( String fileName )
	{
		if( fileName != null && fileName.length () > 0 && cacheMaps != null )
			return cacheMaps.get ( fileName );
		return null;
	}

	/**
	 * This and the following broadcast helpers all use CATEGORY_DEFAULT, matching the category
	 * every receiver in this service filters on.
	 */
	final void broadcastDownloaded ( String from, String to )
	{
		Intent intent = new Intent ();
		intent.setAction ( "com.beltarel.hazatny.AudioCache.broadcast.DOWNLOADED" );
		intent.addCategory ( Intent.CATEGORY_DEFAULT );
		intent.putExtra ( "com.beltarel.hazatny.extra.FROM_URI", from );
		intent.putExtra ( "com.beltarel.hazatny.extra.TO_PATH", to );
		broadcaster.sendBroadcast ( intent );
	}

	final void broadcastDeleted ( String key, String path )
	{
		Intent intent = new Intent ();
		intent.setAction ( "com.beltarel.hazatny.AudioCache.broadcast.DELETED" );
		intent.addCategory ( Intent.CATEGORY_DEFAULT );
		intent.putExtra ( "com.beltarel.hazatny.extra.FROM_URI", key );
		intent.putExtra ( "com.beltarel.hazatny.extra.TO_PATH", path );
		broadcaster.sendBroadcast ( intent );
	}

	final void broadcastCancelled ( String file )
	{
		Intent intent = new Intent ();
		intent.setAction ( "com.beltarel.hazatny.AudioCache.broadcast.CANCELLED" );
		intent.addCategory ( Intent.CATEGORY_DEFAULT );
		intent.putExtra ( "com.beltarel.hazatny.extra.FILENAME", file );
		broadcaster.sendBroadcast ( intent );
	}

	final void broadcastLoaded ( String file )
	{
		Intent intent = new Intent ();
		intent.setAction ( "com.beltarel.hazatny.AudioCache.broadcast.LOADED" );
		intent.addCategory ( Intent.CATEGORY_DEFAULT );
		intent.putExtra ( "com.beltarel.hazatny.extra.FILENAME", file );
		broadcaster.sendBroadcast ( intent );
	}

	/**
	 * Sends an empty FILE, unlike broadcastErrorMessage, which names the item.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent ();
		intent.setAction ( "com.beltarel.hazatny.AudioCache.broadcast.ERROR" );
		intent.addCategory ( Intent.CATEGORY_DEFAULT );
		intent.putExtra ( "com.beltarel.hazatny.extra.FILE", "" );
		broadcaster.sendBroadcast ( intent );
	}

	final void broadcastErrorMessage ( String key, String message )
	{
		Intent intent = new Intent ();
		intent.setAction ( "com.beltarel.hazatny.AudioCache.broadcast.ERROR" );
		intent.addCategory ( Intent.CATEGORY_DEFAULT );
		intent.putExtra ( "com.beltarel.hazatny.extra.ERROR_MESSAGE", message );
		intent.putExtra ( "com.beltarel.hazatny.extra.FILE", key );
		broadcaster.sendBroadcast ( intent );
	}

	private void notifyAlreadyInCache ( String from, String to )
	{
		Intent intent = new Intent ();
		intent.setAction ( "com.beltarel.hazatny.AudioCache.broadcast.ALREADY_IN_CACHE" );
		intent.addCategory ( Intent.CATEGORY_DEFAULT );
		intent.putExtra ( "com.beltarel.hazatny.extra.FROM_URI", from );
		intent.putExtra ( "com.beltarel.hazatny.extra.TO_PATH", to );
		broadcaster.sendBroadcast ( intent );
	}

	/**
	 * A name already loading is not started twice. savingFile is not consulted, so a load can
	 * overlap a save.
	 */
	final void loadCache ( String fileName )
	{
		if( fileName == null || fileName.length () <= 0 )
			return;

		if( !fileName.equals ( loadingFile ) )
		{
			Intent intent = new Intent ( this, AudioCacheLoader.class );
			intent.putExtra ( "com.beltarel.hazatny.extra.FILENAME", fileName );
			loadingFile = fileName;
			startService ( intent );

			if( fileName.equals ( queuedLoadFile ) )
				queuedLoadFile = "";
		}
	}

	/**
	 * Folds the registered map of another cache file into the active one: the loaded map receives
	 * the active items, becomes activeMap, is re-registered under the current name, and the other
	 * file is deleted, marked not found and dropped from the registry.
	 */
	private boolean mergeAndDeleteCache ( String fileName )
	{
		if( fileName == null || fileName.length () <= 0 )
			return false;

		if( fileName.equals ( cacheFileName ) )
			return false;

		AudioCacheMap cacheMap = getCacheMap ( fileName );
		if( cacheMap == null )
			return false;

		cacheMap.deleteListener = deleteListener;
		cacheMap.statusListener = statusCallback;

		// Merge existing with cache map just loaded
		if( cacheMap != activeMap && activeMap != null )
			cacheMap.merge ( activeMap );
		activeMap = cacheMap;

		// Registered under the current name so the next save of cacheFileName writes the merged
		// map.
		registerCacheMap ( cacheFileName, activeMap );

		// getFileStreamPath resolves the name inside the app's private files directory; the delete
		// runs asynchronously and its result is ignored.
		File file = getFileStreamPath ( fileName );
		String path = file.getAbsolutePath ();
		if( file.exists () )
		{
			FileDeleteTask.DeleteResultListener listener = new FileDeleteTask.DeleteResultListener()
			{
				@Override
				public void onResult ( boolean success )
				{
					// The result of deleting the merged file is ignored
				}
			};
			FileDeleteTask task = new FileDeleteTask ( listener );
			task.execute ( path );
		}

		// Make sure not found is remembered so that loading will never be
		// attempted
		markNotFound ( this, fileName );

		// cacheMaps is non-null here because getCacheMap returned a map from it.
		cacheMaps.remove ( fileName );

		return true;
	}

	private boolean hasChangedSinceSave()
	{
		return ( lastChangeTime > lastSaveTime );
	}

	/**
	 * Saves the active map under cacheFileName only when a change is newer than the last completed
	 * save.
	 */
	private void saveIfChanged()
	{
		if( hasChangedSinceSave () )
			startSaving ( cacheFileName, activeMap );
	}

	/**
	 * Does nothing for an empty name, a null map, or a file already being saved. The map is
	 * registered under the name before AudioCacheSaver starts, and saveStartTime is recorded for
	 * the SAVED handler.
	 */
	private void startSaving ( String fileName, AudioCacheMap cacheMap )
	{
		if( fileName == null || fileName.length () <= 0 )
			return;
		if( cacheMap == null )
			return;

		if( fileName.equals ( savingFile ) )
			return;

		Intent intent = new Intent ( this, AudioCacheSaver.class );
		registerCacheMap ( fileName, cacheMap );
		intent.putExtra ( "com.beltarel.hazatny.extra.FILENAME", fileName );
		savingFile = fileName;
		saveStartTime = System.currentTimeMillis ();
		ContextCompat.startForegroundService ( this, intent );
	}

	/**
	 * Saves the active map under any name, skipping the change check.
	 */
	final void saveCache ( String fileName )
	{
		startSaving ( fileName, activeMap );
	}

	/**
	 * Uses the "audio_cache" channel that onCreate creates on Android 8.0 and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if( notificationBuilder == null )
		{
			notificationBuilder = new NotificationCompat.Builder ( getApplicationContext (), "audio_cache" )
				.setContentTitle ( getString ( R.string.status_downloading ) )
				.setCategory ( Notification.CATEGORY_SERVICE )
				.setSmallIcon ( android.R.drawable.stat_sys_download )
				.setTicker ( "" )
				.setOnlyAlertOnce ( true )
				.setOngoing ( true )
				.setShowWhen ( false );
		}

		return notificationBuilder;
	}

	@Override
	public IBinder onBind ( Intent intent )
	{
		// Each bind gets a new binder wrapping this service.
		return new ServiceBinder<AudioCacheService> ( this );
	}

	/**
	 * broadcaster must be set before the receivers below are registered with it. Each receiver is
	 * registered only if its field is null, and the saver and loader states are reset with them.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate ();

		broadcaster = LocalBroadcastManager.getInstance ( this );

		notificationManager = (NotificationManager)getSystemService ( Context.NOTIFICATION_SERVICE );

		// Create notification channel, required on Android 8.0+
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			NotificationChannel chan = new NotificationChannel (
				"audio_cache",
				getString ( R.string.audio_manager_notification_channel ),
				NotificationManager.IMPORTANCE_LOW );
			chan.setLockscreenVisibility ( Notification.VISIBILITY_SECRET );
			chan.setShowBadge ( false );
			chan.enableLights ( false );
			chan.enableVibration ( false );
			notificationManager.createNotificationChannel ( chan );
		}

		// A missing map or the shared EMPTY map is replaced with a fresh one, so the listener
		// below is never attached to EMPTY.
		if( activeMap == null || activeMap == AudioCacheMap.EMPTY )
			activeMap = new AudioCacheMap ( defaultCacheSize (), deleteListener );
		activeMap.statusListener = statusCallback;

		if( fileDownloaderReceiver == null )
		{
			IntentFilter bcFilter = new IntentFilter ( "com.beltarel.hazatny.FileDownloader.broadcast.DOWNLOADED" );
			bcFilter.addAction ( "com.beltarel.hazatny.FileDownloader.broadcast.DOWNLOADING" );
			bcFilter.addAction ( "com.beltarel.hazatny.FileDownloader.broadcast.PROGRESS" );
			bcFilter.addAction ( "com.beltarel.hazatny.FileDownloader.broadcast.CANCELLED" );
			bcFilter.addAction ( "com.beltarel.hazatny.FileDownloader.broadcast.ERROR" );
			bcFilter.addCategory ( Intent.CATEGORY_DEFAULT );
			fileDownloaderReceiver = new FileDownloaderReceiver ();
			broadcaster.registerReceiver ( fileDownloaderReceiver, bcFilter );
		}

		if( saverReceiver == null )
		{
			IntentFilter bcFilter = new IntentFilter ( "com.beltarel.hazatny.AudioCacheSaver.broadcast.SAVED" );
			bcFilter.addAction ( "com.beltarel.hazatny.AudioCacheSaver.broadcast.CANCELLED" );
			bcFilter.addAction ( "com.beltarel.hazatny.AudioCacheSaver.broadcast.ERROR" );
			bcFilter.addCategory ( Intent.CATEGORY_DEFAULT );
			saverReceiver = new AudioCacheSaverReceiver ();
			broadcaster.registerReceiver ( saverReceiver, bcFilter );
			savingFile = "";
		}

		if( loaderReceiver == null )
		{
			IntentFilter bcFilter = new IntentFilter ( "com.beltarel.hazatny.AudioCacheLoader.broadcast.LOADED" );
			bcFilter.addAction ( "com.beltarel.hazatny.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
			bcFilter.addAction ( "com.beltarel.hazatny.AudioCacheLoader.broadcast.CANCELLED" );
			bcFilter.addAction ( "com.beltarel.hazatny.AudioCacheLoader.broadcast.ERROR" );
			bcFilter.addCategory ( Intent.CATEGORY_DEFAULT );
			loaderReceiver = new AudioCacheLoaderReceiver ();
			broadcaster.registerReceiver ( loaderReceiver, bcFilter );
			loadingFile = "";
		}

		if( updaterReceiver == null )
		{
			IntentFilter bcFilter = new IntentFilter ( "com.beltarel.hazatny.AudioCacheUpdater.broadcast.SAVED" );
			bcFilter.addAction ( "com.beltarel.hazatny.AudioCacheUpdater.broadcast.CANCELLED" );
			bcFilter.addAction ( "com.beltarel.hazatny.AudioCacheUpdater.broadcast.ERROR" );
			bcFilter.addCategory ( Intent.CATEGORY_DEFAULT );
			updaterReceiver = new AudioCacheUpdaterReceiver ();
			broadcaster.registerReceiver ( updaterReceiver, bcFilter );
		}
	}

	/**
	 * Receivers are unregistered before saveIfChanged, so this instance never sees that save's
	 * result. The active map stays in the static registry, so its listeners are detached to stop
	 * it calling back into this service.
	 */
	@Override
	public void onDestroy()
	{
		if( fileDownloaderReceiver != null )
		{
			broadcaster.unregisterReceiver ( fileDownloaderReceiver );
			fileDownloaderReceiver = null;
		}

		if( saverReceiver != null )
		{
			broadcaster.unregisterReceiver ( saverReceiver );
			saverReceiver = null;
			savingFile = "";
		}
		if( loaderReceiver != null )
		{
			broadcaster.unregisterReceiver ( loaderReceiver );
			loaderReceiver = null;
			loadingFile = "";
		}
		if( updaterReceiver != null )
		{
			broadcaster.unregisterReceiver ( updaterReceiver );
			updaterReceiver = null;
		}

		saveIfChanged ();

		if( activeMap != null )
		{
			activeMap.statusListener = null;
			activeMap.deleteListener = null;
		}
		activeMap = null;

		super.onDestroy ();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory ();
	}

	/**
	 * Dispatches on the intent's action. SAVE_CACHE and LOAD_CACHE fall back to the current cache
	 * file when no name is given; with ONLY_IF_CHANGED, a save is skipped unless
	 * hasChangedSinceSave holds. START_NOT_STICKY keeps the system from restarting the service
	 * after it is killed.
	 */
	@Override
	public int onStartCommand ( Intent intent, int flags, int startId )
	{
		String action = intent.getAction ();

		if( action.equals ( "com.beltarel.hazatny.AudioCache.action.START" ) )
		{
			String fileName = intent.getStringExtra ( "com.beltarel.hazatny.extra.FILENAME" );
			if( fileName != null && fileName.length () > 0 )
				activateCache ( fileName, true );
		}
		else if( action.equals ( "com.beltarel.hazatny.AudioCache.action.SAVE_CACHE" ) )
		{
			String fileName = intent.getStringExtra ( "com.beltarel.hazatny.extra.FILENAME" );
			if( fileName == null || fileName.length () == 0 )
			{
				if( cacheFileName != null && cacheFileName.length () > 0 )
					fileName = cacheFileName;
			}
			boolean onlyIfChanged = intent.getBooleanExtra ( "com.beltarel.hazatny.extra.ONLY_IF_CHANGED", false );
			if( !onlyIfChanged || hasChangedSinceSave () )
				saveCache ( fileName );
		}
		else if( action.equals ( "com.beltarel.hazatny.AudioCache.action.LOAD_CACHE" ) )
		{
			String fileName = intent.getStringExtra ( "com.beltarel.hazatny.extra.FILENAME" );
			if( fileName == null || fileName.length () == 0 )
			{
				if( cacheFileName != null && cacheFileName.length () > 0 )
					fileName = cacheFileName;
			}
			loadCache ( fileName );
		}
		else if( action.equals ( "com.beltarel.hazatny.AudioCache.action.SET_ITEM" ) )
		{
		}
		else if( action.equals ( "com.beltarel.hazatny.AudioCache.action.DOWNLOAD" ) )
		{
			String from = intent.getStringExtra ( "com.beltarel.hazatny.extra.FROM_URI" );
			boolean overwrite = intent.getBooleanExtra ( "com.beltarel.hazatny.extra.OVERWRITE", false );
			boolean autoplay = intent.getBooleanExtra ( "com.beltarel.hazatny.extra.AUTOPLAY", false );
			PendingIntent autoplayIntent = intent.getParcelableExtra ( "com.beltarel.hazatny.extra.AUTOPLAY_INTENT" );
			download ( from, overwrite, autoplay, autoplayIntent );
		}
		else if( action.equals ( "com.beltarel.hazatny.AudioCache.action.DELETE" ) )
		{
			String from = intent.getStringExtra ( "com.beltarel.hazatny.extra.FROM_URI" );
			deleteItem ( from );
		}

		return START_NOT_STICKY;
	}

	/**
	 * Returning true makes Android call onRebind on later binds.
	 */
	@Override
	public boolean onUnbind ( Intent intent )
	{
		return true;
	}

	@Override
	public void onTaskRemoved ( Intent rootIntent )
	{
		super.onTaskRemoved ( rootIntent );
	}
}
