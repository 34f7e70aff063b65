/*
 * Models a playlist and moves it between memory and a JSON file in app storage. PlaylistStore
 * either reads the file into its json for the reading constructor or writes a playlist it was
 * given. It tracks progress in a volatile state that another thread may set to CANCELLED.
 * PlaylistExpander builds a new playlist from parallel arrays of files, titles, descriptions and
 * types, and fills in the shared fields in toPlaylist.
 */
package com.beltarel.hazatny;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistStore keeps it in the app's files as JSON, with the time it
 * was saved.
 */
public class Playlist {
	static final class Track {
		final String file;
		final String title;
		final String description;
		final String trackType;

		Track(final String file, final String title, final String description,
			  final String trackType) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	String id = "";
	String title = "";
	String author = "";
	String artwork = "";
	String album = "";
	String genre = "";
	final List<Track> tracks = new ArrayList<Track>();

	private Playlist() {
	}

	/**
	 * Builds the playlist from a store that has loaded it. Missing fields read as empty.
	 */
	Playlist(final PlaylistStore store, final Context context) {
		final JSONObject json = store.json;
		id = json.optString("id");
		title = json.optString("title");
		author = json.optString("author");
		artwork = json.optString("artwork");
		album = json.optString("album");
		genre = json.optString("genre");
		final JSONArray array = json.optJSONArray("tracks");
		// A missing tracks array gives no tracks and non-object entries are skipped, so an index
		// in the file may differ from the index in tracks.
		for (int i = 0; array != null && i < array.length(); i++) {
			final JSONObject track = array.optJSONObject(i);
			if (track != null) {
				tracks.add(new Track(track.optString("file"), track.optString("title"),
						track.optString("description"), track.optString("trackType")));
			}
		}
	}

	static class PlaylistStore {
		enum StoreState {
			PENDING, RUNNING, DONE, CANCELLED, FAILED
		}

		volatile StoreState state = StoreState.PENDING;
		long timestamp;
		/**
		 * json is filled only by load and playlist only by the one-argument constructor, so a
		 * store either reads or writes.
		 */
		private JSONObject json;
		private Playlist playlist;

		PlaylistStore() {
		}

		PlaylistStore(final Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == StoreState.CANCELLED;
		}

		/**
		 * Reads the playlist and its timestamp. A store marked CANCELLED stops reading.
		 */
		void load(final Context context, final String filename) throws IOException {
			state = StoreState.RUNNING;
			try {
				final InputStream in = context.openFileInput(filename);
				final ByteArrayOutputStream text = new ByteArrayOutputStream();
				try {
					final byte[] buffer = new byte[8192];
					int count;
					// Checked before each read, so a cancelled load stops within one 8 KiB chunk;
					// the file is still closed.
					while (!isCancelled() && (count = in.read(buffer)) > 0) {
						text.write(buffer, 0, count);
					}
				} finally {
					in.close();
				}
				// A cancelled load stays CANCELLED, keeps its old json and timestamp and throws
				// nothing.
				if (!isCancelled()) {
					// Bytes are gathered first and decoded once, so a UTF-8 character split across
					// two reads stays whole.
					json = new JSONObject(text.toString("UTF-8"));
					timestamp = json.getLong("timestamp");
					state = StoreState.DONE;
				}
			} catch (final JSONException e) {
				throw new IOException(e);
			} finally {
				if (state == StoreState.RUNNING) {
					state = StoreState.FAILED;
				}
			}
		}

		/**
		 * Writes the playlist with the time of saving as its timestamp.
		 */
		void save(final Context context, final String filename) throws IOException {
			state = StoreState.RUNNING;
			timestamp = System.currentTimeMillis();
			try {
				final JSONObject json = new JSONObject();
				json.put("timestamp", timestamp);
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("author", playlist.author);
				json.put("artwork", playlist.artwork);
				json.put("album", playlist.album);
				json.put("genre", playlist.genre);
				final JSONArray tracks = new JSONArray();
				for (final Track track : playlist.tracks) {
					tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
							.put("description", track.description).put("trackType", track.trackType));
				}
				json.put("tracks", tracks);
				// The file is opened only once all JSON is built, so a JSONException leaves the
				// old file untouched.
				final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				state = StoreState.DONE;
			} catch (final JSONException e) {
				throw new IOException(e);
			} finally {
				if (state == StoreState.RUNNING) {
					state = StoreState.FAILED;
				}
			}
		}
	}

	static class PlaylistExpander {
		enum ExpanderState {
			PENDING, RUNNING, DONE, CANCELLED
		}

		volatile ExpanderState state = ExpanderState.PENDING;
		/**
		 * Copied into the playlist only by toPlaylist; if unset they stay null there, unlike the
		 * "" of a loaded playlist.
		 */
		String author;
		String artwork;
		String album;
		String genre;
		private final Playlist playlist = new Playlist();

		PlaylistExpander(final String id, final String title) {
			playlist.id = id;
			playlist.title = title;
		}

		/**
		 * An index past the end gives "": with three files and titles {"a"}, the titles are a, ""
		 * and "".
		 */
		private static String itemAt(final String[] items, final int index) {
			return index < items.length ? items[index] : "";
		}

		/**
		 * Adds a track for each file; a missing title, description or type reads as empty.
		 */
		PlaylistExpander addTracks(final String[] files, final String[] titles,
								   final String[] descriptions, final String[] trackTypes) {
			// RUNNING is set on every call, even after cancel, so a cancel only stops the loop it
			// arrives during.
			state = ExpanderState.RUNNING;
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				playlist.tracks.add(new Track(files[i], itemAt(titles, i),
						itemAt(descriptions, i), itemAt(trackTypes, i)));
			}
			return this;
		}

		Playlist toPlaylist() {
			playlist.author = author;
			playlist.artwork = artwork;
			playlist.album = album;
			playlist.genre = genre;
			// A cancelled expander still returns its partial playlist, with the shared fields set,
			// but stays CANCELLED.
			if (!isCancelled()) {
				state = ExpanderState.DONE;
			}
			return playlist;
		}

		void cancel() {
			state = ExpanderState.CANCELLED;
		}

		boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}
	}
}
