/*
 * Drives the playlist manager service with intents and checks its results through local
 * broadcasts, the static current playlist, AudioService.playlist and the status stored in
 * SharedPreferences. Playlists are written as JSON into the app's private files, then loaded,
 * expanded from array resources, saved and loaded back. Each run builds a new service instance,
 * while the static current playlist and the stored status carry over between runs. For that reason
 * setUp clears the current playlist and the broadcast receivers.
 */
package com.beltarel.hazatny;

import static com.beltarel.hazatny.Audioplayer_1614122232_9af2daab85_PlaylistManager.createLoadIntent;
import static com.beltarel.hazatny.Audioplayer_1614122232_9af2daab85_PlaylistManager.getCurrentPlaylist;
import static com.beltarel.hazatny.Audioplayer_1614122232_9af2daab85_PlaylistManager.isExpanding;
import static com.beltarel.hazatny.Audioplayer_1614122232_9af2daab85_PlaylistManager.isLoadingOrExpanding;
import static com.beltarel.hazatny.Audioplayer_1614122232_9af2daab85_PlaylistManager.isSavingOrExpanding;
import static com.beltarel.hazatny.Audioplayer_1614122232_9af2daab85_PlaylistManager.readStatus;
import static com.beltarel.hazatny.Audioplayer_1614122232_9af2daab85_PlaylistManager.setCurrentPlaylist;
import static com.beltarel.hazatny.TestHost.context;
import static com.beltarel.hazatny.TestHost.listen;
import static com.beltarel.hazatny.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Action and broadcast names are PREFIX followed by "action." or "broadcast." and a name,
   * whereas extras use the fixed EXTRA literal.
   */
  private static final String PREFIX = Audioplayer_1614122232_9af2daab85_PlaylistManager.getPrefix();
  private static final String EXTRA = "com.beltarel.hazatny.PlaylistManager.extra.";

  private List<Intent> loaded;
  private List<Intent> notLoaded;
  private List<Intent> errors;

  @Before
  public void setUp() throws Exception {
    TestHost.forgetReceivers();
    // The current playlist is static, so it is cleared to keep one test's playlist out of the
    // next.
    setCurrentPlaylist(null);
    loaded = listen(PREFIX + "broadcast.PLAYLIST_LOADED");
    notLoaded = listen(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
    errors = listen(PREFIX + "broadcast.ERROR");
  }

  /**
   * The intent names the service class explicitly, so action("LOAD") becomes PREFIX +
   * "action.LOAD" aimed at that service.
   */
  private static Intent action(String name) {
    return new Intent(PREFIX + "action." + name, null, context(), Audioplayer_1614122232_9af2daab85_PlaylistManager.class);
  }

  private static ServiceController<Audioplayer_1614122232_9af2daab85_PlaylistManager> run(Intent intent) {
    // Each call builds, creates and starts a new service with startId 1.
    return Robolectric.buildService(Audioplayer_1614122232_9af2daab85_PlaylistManager.class, intent).create().startCommand(0, 1);
  }

  /**
   * Writes a one-track playlist with id p1 by author Me; its timestamp decides whether the file
   * counts as fresh or stale.
   */
  private static void write(String fileName, long timestamp) throws IOException {
    try (OutputStream out = context().openFileOutput(fileName, Context.MODE_PRIVATE)) {
      out.write(("{\"timestamp\":" + timestamp + ",\"id\":\"p1\",\"title\":\"Mix\",\"author\":\"Me\","
          + "\"tracks\":[{\"file\":\"a.mp3\",\"title\":\"A\",\"description\":\"\",\"trackType\":\"audio\"}]}").getBytes("UTF-8"));
    }
  }

  private static PlaylistStatus status() {
    return readStatus(context());
  }

  @Test
  public void loadsAFreshPlaylist() throws IOException {
    // A timestamp of now gives status FRESH.
    write("fresh.json", System.currentTimeMillis());
    run(createLoadIntent(context(), "fresh.json"));
    waitFor(() -> !loaded.isEmpty());

    Playlist playlist = getCurrentPlaylist();
    assertEquals("p1", loaded.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
    assertEquals("Me", playlist.author);
    assertEquals("a.mp3", playlist.tracks.get(0).file);
    assertSame(playlist, AudioService.playlist);
    assertEquals(PlaylistStatus.FRESH, status());
  }

  @Test
  public void staleMissingUnreadableOrUnnamedFilesAreNotLoaded() throws IOException {
    // A timestamp 2 × 86,400,000 ms, two days, in the past is reported as STALE on
    // PLAYLIST_NOT_LOADED, not on ERROR.
    write("stale.json", System.currentTimeMillis() - 2 * 86400000L);
    run(action("LOAD").putExtra(EXTRA + "FILENAME", "stale.json"));
    waitFor(() -> notLoaded.size() == 1);
    assertEquals("STALE", notLoaded.get(0).getStringExtra(EXTRA + "STATUS"));

    run(action("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
    waitFor(() -> notLoaded.size() == 2);
    assertEquals("NOT_FOUND", notLoaded.get(1).getStringExtra(EXTRA + "STATUS"));

    // The JSON is cut off after its first key, so parsing fails and the status is ERROR_LOADING.
    try (OutputStream out = context().openFileOutput("bad.json", Context.MODE_PRIVATE)) {
      out.write("{\"id\":".getBytes("UTF-8"));
    }
    run(action("LOAD").putExtra(EXTRA + "FILENAME", "bad.json"));
    waitFor(() -> notLoaded.size() == 3);
    assertEquals("ERROR_LOADING", notLoaded.get(2).getStringExtra(EXTRA + "STATUS"));

    // A LOAD with no FILENAME goes to the ERROR broadcast instead of PLAYLIST_NOT_LOADED and
    // leaves no current playlist.
    run(action("LOAD"));
    waitFor(() -> !errors.isEmpty());
    assertEquals("ERROR_LOADING", errors.get(0).getStringExtra(EXTRA + "STATUS"));
    assertNull(getCurrentPlaylist());
  }

  @Test
  public void expandsFromTheAppsArraysSavesAndLoadsBack() throws IOException {
    List<Intent> expanded = listen(PREFIX + "broadcast.PLAYLIST_EXPANDED");
    List<Intent> saved = listen(PREFIX + "broadcast.PLAYLIST_SAVED");
    write("base.json", System.currentTimeMillis());
    run(createLoadIntent(context(), "base.json"));
    waitFor(() -> !loaded.isEmpty());

    // Expansion reads four parallel array resources into tracks, keeps the loaded author and,
    // because SAVE_AFTER_EXPANDING is set, writes the result to expanded.json.
    run(action("EXPAND")
        .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
        .putExtra(EXTRA + "FILENAME", "expanded.json"));
    waitFor(() -> !saved.isEmpty());

    Playlist playlist = getCurrentPlaylist();
    assertEquals("p1", expanded.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
    // Title index 1 of the resource array must become the title of track 1.
    assertEquals(context().getResources().getStringArray(R.array.playlist_titles)[1], playlist.tracks.get(1).title);
    assertEquals("Me", playlist.author);
    assertSame(playlist, AudioService.playlist);
    assertEquals(PlaylistStatus.SAVED, status());

    // Loading the saved file back must reproduce the track count and track types.
    run(createLoadIntent(context(), "expanded.json"));
    waitFor(() -> loaded.size() == 2);
    Playlist back = getCurrentPlaylist();
    assertEquals(playlist.tracks.size(), back.tracks.size());
    assertEquals(playlist.tracks.get(1).trackType, back.tracks.get(1).trackType);
  }

  @Test
  public void savingOrExpandingNothingIsAnError() {
    // setUp left no current playlist, so saving fails with ERROR_SAVING and expanding with
    // ERROR_EXPANDING.
    run(action("SAVE").putExtra(EXTRA + "FILENAME", "none.json"));
    waitFor(() -> errors.size() == 1);
    assertEquals("ERROR_SAVING", errors.get(0).getStringExtra(EXTRA + "STATUS"));

    run(action("EXPAND"));
    waitFor(() -> errors.size() == 2);
    assertEquals("ERROR_EXPANDING", errors.get(1).getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void cancelStopsLoadingAndExpanding() throws IOException {
    write("cancelled.json", System.currentTimeMillis());
    // CANCEL goes first; the following LOAD on the same service instance, with startId 2, is
    // reported as CANCELLED_LOADING and never sends PLAYLIST_LOADED.
    ServiceController<Audioplayer_1614122232_9af2daab85_PlaylistManager> manager = run(action("CANCEL"));
    manager.withIntent(createLoadIntent(context(), "cancelled.json")).startCommand(0, 2);
    waitFor(() -> !errors.isEmpty());
    assertEquals("CANCELLED_LOADING", errors.get(0).getStringExtra(EXTRA + "STATUS"));
    assertTrue(loaded.isEmpty());

    // The cancelled load still handed its playlist to the player
    setCurrentPlaylist(AudioService.playlist);
    // An expansion on the same cancelled instance also ends in a cancellation error.
    manager.withIntent(action("EXPAND")).startCommand(0, 3);
    waitFor(() -> errors.size() >= 2);
    assertEquals("CANCELLED_EXPANDING", errors.get(1).getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void statusChecksReadTheStoredStatus() {
    // PREFIX without its last character names the preferences file, and the status is stored there
    // under the key "STATUS".
    SharedPreferences prefs = context().getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0);
    // EXPANDING satisfies all three checks; SAVING satisfies only the saving one.
    prefs.edit().putString("STATUS", "EXPANDING").commit();
    assertTrue(isLoadingOrExpanding(context()));
    assertTrue(isExpanding(context()));
    assertTrue(isSavingOrExpanding(context()));

    prefs.edit().putString("STATUS", "SAVING").commit();
    assertEquals(PlaylistStatus.SAVING, status());
    assertFalse(isLoadingOrExpanding(context()));
    assertTrue(isSavingOrExpanding(context()));
  }
}
