/*
 * Keeps whichever playlist was last loaded or expanded; the field is volatile so other threads see
 * the newest one.
 */
package com.beltarel.hazatny;

/**
 * Stand-in for the audio player, which this code doesn't hold: it only keeps the playlist it is
 * handed as the one the player would play.
 */
public class AudioService {
	static volatile Playlist playlist;

	static void onPlaylistLoaded(final Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(final Playlist expanded) {
		playlist = expanded;
	}
}
