/*
 * Robolectric tests of AudioCacheService through its bound AudioCacheApi and its start actions:
 * deletes, offline refusal, state broadcasts, eviction past the size limit and a started file
 * becoming current. ACTION, BROADCAST and EXTRA are the prefixes both test classes build intents
 * from. Queued main-looper work is run by idling the shadow looper before assertions. tearDown
 * announces connectivity again, since a test may switch it off.
 */
package com.beltarel.hazatny;

import static com.beltarel.hazatny.TestHost.context;
import static com.beltarel.hazatny.TestHost.listen;
import static com.beltarel.hazatny.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  static final String ACTION = "com.beltarel.hazatny.AudioCache.action.";
  static final String BROADCAST = "com.beltarel.hazatny.AudioCache.broadcast.";
  static final String EXTRA = "com.beltarel.hazatny.extra.";

  private ServiceController<AudioCacheService> controller;
  private AudioCacheApi api;

  @Before
  public void setUp() throws Exception {
    TestHost.forgetReceivers();
    controller = Robolectric.buildService(AudioCacheService.class).create();
    api = bind(controller);
  }

  @After
  public void tearDown() {
    setConnected(true);
  }

  @SuppressWarnings("unchecked")
  static AudioCacheApi bind(ServiceController<AudioCacheService> controller) {
    return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
  }

  static void setConnected(boolean connected) {
    // EXTRA_NO_CONNECTIVITY is the inverse of connected, the way ConnectivityChecker reads it;
    // idling the main looper delivers the broadcast before returning.
    context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
        .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void start(String action, String extra, String value) {
    controller.withIntent(new Intent(ACTION + action).putExtra(EXTRA + extra, value)).startCommand(0, 1);
  }

  /** A cached item whose file exists, as a finished download leaves it. */
  private File cachedFile(String key) throws IOException {
    // Sets the file name straight on the service's activeMap, since AudioCacheApi has no call for
    // it.
    controller.get().activeMap.setItemFileName(key, controller.get().activeMap.createFileName(key));
    api.setItemFlag(key, true);
    File file = new File(api.getItemPath(key));
    // The AudioCache folder may not exist yet; an empty file is enough, as only its existence is
    // checked.
    file.getParentFile().mkdirs();
    new FileOutputStream(file).close();
    return file;
  }

  @Test
  public void deleteRemovesTheCachedFile() throws IOException {
    List<Intent> deleted = listen(BROADCAST + "DELETED");
    File file = cachedFile("http://host/a.mp3");

    // DELETE carries the key in FROM_URI; afterwards the file must be gone, the item uncached and
    // READY, and the reply must name the path in TO_PATH.
    start("DELETE", "FROM_URI", "http://host/a.mp3");
    waitFor(() -> !deleted.isEmpty());

    assertFalse(file.exists());
    assertFalse(api.isItemCached("http://host/a.mp3"));
    assertEquals(CacheItem.ItemState.READY, api.getItem("http://host/a.mp3").state);
    assertEquals(file.getAbsolutePath(), deleted.get(0).getStringExtra(EXTRA + "TO_PATH"));
  }

  @Test
  public void deleteFailsWithAMessageAndIsRefusedOffline() throws IOException {
    List<Intent> errors = listen(BROADCAST + "ERROR");
    File file = cachedFile("http://host/b.mp3");
    // A non-empty folder in the file's place makes the delete fail, since File.delete only removes
    // empty folders.
    file.delete();
    file.mkdir();
    new FileOutputStream(new File(file, "inside")).close();

    // deleteItem accepts with true before the outcome is known; the failure comes later as ERROR
    // with the unable_to_delete_file text, and the item stays cached.
    assertTrue(api.deleteItem("http://host/b.mp3"));
    waitFor(() -> !errors.isEmpty());
    assertEquals(context().getString(R.string.unable_to_delete_file, file.getAbsolutePath()),
        errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    assertTrue(api.isItemCached("http://host/b.mp3"));

    setConnected(false);
    assertFalse(api.deleteItem("http://host/b.mp3"));
  }

  @Test
  public void apiSetsItemsAndBroadcastsStateChanges() {
    List<Intent> changes = listen(BROADCAST + "STATUS_CHANGE");
    // Only two of the four calls change state, so exactly two STATUS_CHANGE broadcasts, QUEUED
    // then DOWNLOADING, are expected; size and flag changes are silent.
    api.setItemSizeAndState("http://host/c.mp3", 42, CacheItem.ItemState.QUEUED);
    api.setItemSize("http://host/c.mp3", 43);
    api.setItemState("http://host/c.mp3", CacheItem.ItemState.DOWNLOADING);
    api.setItemFlag("http://host/c.mp3", true);
    shadowOf(Looper.getMainLooper()).idle();

    assertTrue(api.containsItem("http://host/c.mp3"));
    assertTrue(api.isItemCached("http://host/c.mp3"));
    assertEquals(43, api.getItem("http://host/c.mp3").size);
    assertEquals(2, changes.size());
    assertEquals("QUEUED", changes.get(0).getStringExtra(EXTRA + "STATUS"));
    assertEquals("DOWNLOADING", changes.get(1).getStringExtra(EXTRA + "STATUS"));
    assertEquals("http://host/c.mp3", changes.get(1).getStringExtra(EXTRA + "FILE"));
    assertFalse(api.containsItem("http://host/none.mp3"));
    assertEquals("", api.getItemPath("http://host/none.mp3"));
  }

  @Test
  public void sizeLimitDropsTheLeastRecentlyUsedItemAndItsFile() throws IOException {
    List<Intent> deleted = listen(BROADCAST + "DELETED");
    File first = cachedFile("http://host/first.mp3");
    File second = cachedFile("http://host/second.mp3");
    // isItemCached uses get, which moves first behind second in access order, so second becomes
    // the least recently used; containsItem would not.
    api.isItemCached("http://host/first.mp3");

    // Taking the limit as N = defaultCacheSize, the two cached items plus N - 1 new keys make N +
    // 1 entries, one past the limit. The single eviction therefore takes the head, second.mp3, and
    // deletes its file.
    for (int i = 0; i < AudioCacheService.defaultCacheSize() - 1; i++) {
      api.setItemState("http://host/" + i, CacheItem.ItemState.READY);
    }
    shadowOf(Looper.getMainLooper()).idle();

    assertFalse(api.containsItem("http://host/second.mp3"));
    assertFalse(second.exists());
    assertEquals("http://host/second.mp3", deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
    assertTrue(api.containsItem("http://host/first.mp3"));
    assertTrue(first.exists());
  }

  @Test
  public void startWithAFileNameMakesItCurrent() {
    start("START", "FILENAME", "current.cache");
    assertEquals("current.cache",
        shadowOf(context()).getNextStartedService().getStringExtra(EXTRA + "FILENAME"));

    api.setItemState("http://host/d.mp3", CacheItem.ItemState.READY);
    // A null FILENAME falls back to the current file: the saver is asked for current.cache, and
    // the item set after START sits in the map registered under that name.
    start("SAVE_CACHE", "FILENAME", null);
    Intent saver = shadowOf(context()).getNextStartedService();
    assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
    assertEquals("current.cache", saver.getStringExtra(EXTRA + "FILENAME"));
    assertTrue(AudioCacheService.getCacheMap("current.cache").containsItem("http://host/d.mp3"));
  }
}
