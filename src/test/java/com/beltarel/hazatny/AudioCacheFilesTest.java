/*
 * Robolectric tests of the cache's round trip through private app files: saving the current map
 * and loading it into a new service instance, merging another file in, and failing on a missing or
 * malformed file. Each test drives AudioCacheService with start intents, passes the expected
 * service class to TestHost.runStarted, and waits with waitFor until the broadcast lists from
 * listen fill. setUp calls TestHost.forgetReceivers before building and binding a fresh service.
 */
package com.beltarel.hazatny;

import static com.beltarel.hazatny.AudioCacheServiceTest.ACTION;
import static com.beltarel.hazatny.AudioCacheServiceTest.BROADCAST;
import static com.beltarel.hazatny.AudioCacheServiceTest.EXTRA;
import static com.beltarel.hazatny.TestHost.context;
import static com.beltarel.hazatny.TestHost.listen;
import static com.beltarel.hazatny.TestHost.runStarted;
import static com.beltarel.hazatny.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import java.io.File;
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
public class AudioCacheFilesTest {
  private ServiceController<AudioCacheService> controller;
  private AudioCacheApi api;

  @Before
  public void setUp() throws Exception {
    TestHost.forgetReceivers();
    controller = Robolectric.buildService(AudioCacheService.class).create();
    api = AudioCacheServiceTest.bind(controller);
  }

  private void start(String action, String fileName) {
    // All requests go to the one service instance held by controller, as start id 1 with no flags.
    controller.withIntent(new Intent(ACTION + action).putExtra(EXTRA + "FILENAME", fileName)).startCommand(0, 1);
  }

  /**
   * Writes raw text straight into an app file so a test can set up exact cache lines.
   */
  private static void write(String fileName, String text) throws IOException {
    try (OutputStream out = context().openFileOutput(fileName, Context.MODE_PRIVATE)) {
      out.write(text.getBytes("UTF-8"));
    }
  }

  @Test
  public void savedCacheLoadsBackOnStartAndReload() {
    List<Intent> saved = listen(BROADCAST + "SAVED");
    List<Intent> loaded = listen(BROADCAST + "LOADED");
    api.setItemSizeAndState("http://host/a.mp3", 5, CacheItem.ItemState.DOWNLOADED);
    api.setItemFlag("http://host/a.mp3", true);
    start("SAVE_CACHE", "saved.cache");
    runStarted(AudioCacheSaver.class);
    waitFor(() -> !saved.isEmpty());
    // The saver's reply copies the request's extras, so FILENAME names the file it wrote.
    assertEquals("saved.cache", saved.get(0).getStringExtra(EXTRA + "FILENAME"));

    // A new process: nothing registered, a new service
    AudioCacheService.registerCacheMap("saved.cache", null);
    // Checks after this go through a newly bound service, so they pass only if the item comes back
    // from saved.cache.
    controller.destroy();
    controller = Robolectric.buildService(AudioCacheService.class).create();
    api = AudioCacheServiceTest.bind(controller);
    start("START", "saved.cache");
    runStarted(AudioCacheLoader.class);
    waitFor(() -> !loaded.isEmpty());
    assertTrue(api.isItemCached("http://host/a.mp3"));
    assertEquals(5, api.getItem("http://host/a.mp3").size);

    // b.mp3 exists only in memory; after LOAD_CACHE without a name, both it and the file's a.mp3
    // must be present.
    api.setItemState("http://host/b.mp3", CacheItem.ItemState.READY);
    start("LOAD_CACHE", null);
    runStarted(AudioCacheLoader.class);
    waitFor(() -> loaded.size() == 2);
    assertTrue(api.isItemCached("http://host/a.mp3"));
    assertTrue(api.containsItem("http://host/b.mp3"));
  }

  @Test
  public void mergeAndDeleteFoldsAnotherFileIntoTheCurrentOne() throws IOException {
    List<Intent> loaded = listen(BROADCAST + "LOADED");
    List<Intent> notFound = listen("com.beltarel.hazatny.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
    start("START", "main.cache");
    api.setItemState("http://host/mine.mp3", CacheItem.ItemState.READY);
    // One line in the map format: key, file name, size 7, DOWNLOADED, cached true.
    write("other.cache", "http://host/theirs.mp3\ttheirs.mp3\t7\tDOWNLOADED\ttrue\n");
    File other = context().getFileStreamPath("other.cache");

    // Started directly, not through the service; the loader copies all extras, so MERGE_AND_DELETE
    // comes back on its LOADED reply.
    Intent merge = new Intent(context(), AudioCacheLoader.class)
        .putExtra(EXTRA + "FILENAME", "other.cache")
        .putExtra(EXTRA + "MERGE_AND_DELETE", true);
    Robolectric.buildService(AudioCacheLoader.class, merge).create().startCommand(0, 1);
    waitFor(() -> !loaded.isEmpty() && !other.exists());

    assertEquals("other.cache", loaded.get(0).getStringExtra(EXTRA + "FILENAME"));
    // theirs.mp3 was added and mine.mp3 kept, so the other file's items were merged, not swapped
    // in.
    assertTrue(api.isItemCached("http://host/theirs.mp3"));
    assertTrue(api.containsItem("http://host/mine.mp3"));
    assertTrue(AudioCacheService.getCacheMap("main.cache").containsItem("http://host/theirs.mp3"));

    // An empty file reads without error, yet FILE_NOT_FOUND is expected: the loader answers so for
    // a name marked notfound_ in the preferences.
    write("other.cache", "");
    Robolectric.buildService(AudioCacheLoader.class, merge).create().startCommand(0, 1);
    waitFor(() -> !notFound.isEmpty());
  }

  @Test
  public void missingOrUnreadableFileEndsInError() throws IOException {
    List<Intent> errors = listen(BROADCAST + "ERROR");
    start("START", "missing.cache");
    runStarted(AudioCacheLoader.class);
    waitFor(() -> errors.size() == 1);

    // Splitting on tabs gives two fields, not five, so AudioCacheMap.read throws and the loader
    // answers ERROR.
    write("bad.cache", "not\ta cache line\n");
    start("LOAD_CACHE", "bad.cache");
    runStarted(AudioCacheLoader.class);
    waitFor(() -> errors.size() == 2);
    assertFalse(api.containsItem("not"));
  }
}
