/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a stored
 * playlist and checks its age, EXPAND builds a larger playlist from string-array resources, and
 * SAVE writes the current playlist to a file. Each step is recorded through setStatus, which also
 * persists it to shared preferences, so the static readers can poll progress from any component.
 * Results go out as local broadcasts. The playlist is kept in a static field, so it is shared
 * across service instances. CANCEL acts on the main thread, through flags and cancel calls that
 * the worker checks after each long step.
 */
package com.beltarel.hazatny;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1614122232_9af2daab85_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread and read from onDestroy on the main thread, hence volatile; it
	 * also supplies the STATUS extra of every error and not-loaded broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL; once true, every later LOAD or EXPAND in this service instance ends as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so that an EXPAND or SAVE handled by a later service instance still sees the playlist
	 * stored by an earlier LOAD or EXPAND.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Returns UNKNOWN until the first status is written; a stored string that is not a constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper
				.getSharedPreferences("com.beltarel.hazatny.Audioplayer_1614122232_9af2daab85.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	/**
	 * Returns a playlist only if the load succeeds and passes the age check; in every other case
	 * it returns null and leaves the reason in status. A maxAge of zero or less turns the age
	 * check off. Example: with 86400000 and a timestamp 172800000 ms old, age exceeds the limit,
	 * so the result is STALE and null. A timestamp in the future gives a negative age, which is
	 * also STALE.
	 */
	private Playlist loadPlaylist(final String filename,
								  final long maxAgeMilliseconds) {
		store = new Playlist.PlaylistStore();
		Playlist playlist = null;
		try {
			// Time is taken before the load, so time spent reading the file does not count toward
			// the age.
			long now = System.currentTimeMillis();
			store.load(this, filename);
			// On a cancelled or failed store the status stays LOADING and null is returned; the
			// caller's cancel check or not-loaded broadcast handles it.
			if (!store.isCancelled() && store.state != Playlist.PlaylistStore.StoreState.FAILED) {
				long age = now - store.timestamp;
				if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
					playlist = new Playlist(store, this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		}
		catch (final FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	/**
	 * Max age is set to 0 here, so loads started with this intent skip the staleness check; the
	 * 86400000 default in onHandleIntent applies only when the extra is missing.
	 */
	static Intent createLoadIntent(final Context context,
								   final String filename) {
		final Intent result = new Intent(
				"com.beltarel.hazatny.Audioplayer_1614122232_9af2daab85.PlaylistManager.action.LOAD",
				null, context,
				Audioplayer_1614122232_9af2daab85_PlaylistManager.class);
		result.putExtra("com.beltarel.hazatny.PlaylistManager.extra.FILENAME",
				filename);
		result.putExtra("com.beltarel.hazatny.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}
	public Audioplayer_1614122232_9af2daab85_PlaylistManager() {
		super("Audioplayer_1614122232_9af2daab85_PlaylistManager");
	}
	/**
	 * Runs on the main thread as each intent arrives, while onHandleIntent handles intents one by
	 * one in a queue, so CANCEL can reach a LOAD or EXPAND that is still running. The intent is
	 * still passed to super, so it is also queued and reaches the empty CANCEL branch.
	 */
	@Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null && "com.beltarel.hazatny.Audioplayer_1614122232_9af2daab85.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (store != null) {
				store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}
	@Override protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.beltarel.hazatny.Audioplayer_1614122232_9af2daab85.PlaylistManager.action.LOAD"
					.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.beltarel.hazatny.PlaylistManager.extra.FILENAME");
				final long maxAgeMilliseconds = intent
						.getLongExtra("com.beltarel.hazatny.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				// With no filename there is nothing to load; the error broadcast then carries no
				// FILENAME extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename,
							maxAgeMilliseconds);
					// Checked after the load because a CANCEL may arrive while it runs; a cancel
					// overrides whatever result loadPlaylist returned.
					if (cancelled || (store != null && store.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.beltarel.hazatny.Audioplayer_1614122232_9af2daab85.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							broadcastIntent
									.putExtra(
											"com.beltarel.hazatny.PlaylistManager.extra.FILENAME",
											filename);
							broadcastIntent
									.putExtra(
											"com.beltarel.hazatny.PlaylistManager.extra.PLAYLIST_ID",
											playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.beltarel.hazatny.Audioplayer_1614122232_9af2daab85.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status is STALE, NOT_FOUND or ERROR_LOADING as set by
							// loadPlaylist, or still LOADING when the store failed without
							// throwing.
							broadcastIntent
									.putExtra(
											"com.beltarel.hazatny.PlaylistManager.extra.STATUS",
											status.name());
							broadcastIntent
									.putExtra(
											"com.beltarel.hazatny.PlaylistManager.extra.FILENAME",
											filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ("com.beltarel.hazatny.Audioplayer_1614122232_9af2daab85.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is copied into a local, so this expansion works on one playlist
				// even if setCurrentPlaylist replaces it meanwhile.
				final Playlist currentPlaylist = Audioplayer_1614122232_9af2daab85_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.id;
					final int filesResId = intent
							.getIntExtra(
									"com.beltarel.hazatny.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent
							.getIntExtra(
									"com.beltarel.hazatny.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent
							.getIntExtra(
									"com.beltarel.hazatny.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesResId = intent
							.getIntExtra(
									"com.beltarel.hazatny.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					final String filename = intent
							.getStringExtra("com.beltarel.hazatny.PlaylistManager.extra.FILENAME");
					// A null filename still leaves save true when the flag is set, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean save = !"".equals(filename)
							&& intent.getBooleanExtra(
							"com.beltarel.hazatny.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					// An earlier CANCEL skips all resource reads and track building.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, currentPlaylist.id);
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id,
									currentPlaylist.title);
							final String[] files = resources
									.getStringArray(filesResId);
							final String[] titles = resources
									.getStringArray(titlesResId);
							final String[] descriptions = resources
									.getStringArray(descriptionsResId);
							final String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							expander.author = currentPlaylist
									.author;
							expander.artwork = currentPlaylist.artwork;
							expander.album = currentPlaylist.album;
							expander.genre = currentPlaylist.genre;
							expandedPlaylist = expander.addTracks(files, titles,
									descriptions, trackTypes).toPlaylist();
						}
					}
					// Checked again because a CANCEL during addTracks calls expander.cancel(); a
					// cancelled expander wins over any result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.beltarel.hazatny.Audioplayer_1614122232_9af2daab85.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the stored one before the broadcast,
							// so a later SAVE or EXPAND uses it.
							Audioplayer_1614122232_9af2daab85_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent
									.putExtra(
											"com.beltarel.hazatny.PlaylistManager.extra.PLAYLIST_ID",
											expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
							// Saving comes after the EXPANDED broadcast, so receivers hear about
							// the expansion before SAVING and SAVED.
							if (save) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if ("com.beltarel.hazatny.Audioplayer_1614122232_9af2daab85.PlaylistManager.action.SAVE"
					.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						currentPlaylist,
						intent
								.getStringExtra("com.beltarel.hazatny.PlaylistManager.extra.FILENAME"));
			} else if ("com.beltarel.hazatny.Audioplayer_1614122232_9af2daab85.PlaylistManager.action.CANCEL".equals(
					action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	/**
	 * Reports ERROR_SAVING for a null playlist or a null or empty filename, and otherwise moves
	 * from SAVING to SAVED or ERROR_SAVING, sending a broadcast for each outcome.
	 */
	private void savePlaylist(final Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The field is replaced so that a CANCEL or onDestroy acts on this store; onDestroy
			// leaves it alone while the status is SAVING.
			store = new Playlist.PlaylistStore(playlist);
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(filename, null);
			}
		}
	}

	/**
	 * Each change is written with commit, which finishes before returning, so a readStatus that
	 * follows sees the new value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		putStatus("STATUS", status);
	}
	private void putStatus(final String keyStatus, final PlaylistStatus valueStatus) {
		SharedPreferences prefs = getSharedPreferences("com.beltarel.hazatny.Audioplayer_1614122232_9af2daab85.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(keyStatus, valueStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status goes with the error, so receivers can tell loading, expanding, saving and
	 * cancel failures apart.
	 */
	private void sendErrorBroadcast(final String filename,
									final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.beltarel.hazatny.Audioplayer_1614122232_9af2daab85.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.beltarel.hazatny.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			broadcastIntent.putExtra(
					"com.beltarel.hazatny.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					"com.beltarel.hazatny.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void sendSavedBroadcast(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.beltarel.hazatny.Audioplayer_1614122232_9af2daab85.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.beltarel.hazatny.PlaylistManager.extra.FILENAME",
				filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * These checks read the stored status rather than the field, so they work without a running
	 * service instance.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper ctxWrapper) {
		return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(final ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	/**
	 * A store still PENDING or RUNNING is marked CANCELLED unless a save is in progress, and a
	 * PENDING or RUNNING expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING
				&& store != null
				&& (store.state == Playlist.PlaylistStore.StoreState.PENDING || store.state == Playlist.PlaylistStore.StoreState.RUNNING)) {
			store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		if (expander != null) {
			if (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
					|| expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Matches the prefix of the action and broadcast names; the extra keys use a different prefix,
	 * without the numbered part.
	 */
	public static String getPrefix() {
		return "com.beltarel.hazatny.Audioplayer_1614122232_9af2daab85.PlaylistManager.";
	}
}
