/*
 * Tests the download path of the audio cache service against a real HTTP server on loopback. Each
 * test binds a freshly created service through AudioCacheServiceTest.bind, then starts downloads
 * through the bound api or through raw intents. It runs whatever FileDownloader or
 * AudioCacheUpdater was started with TestHost.runStarted and waits for local broadcasts. The
 * checks cover cache state, file contents, notification progress, the request count and whether
 * the service left the foreground.
 */
package com.beltarel.hazatny;

import static com.beltarel.hazatny.AudioCacheServiceTest.ACTION;
import static com.beltarel.hazatny.AudioCacheServiceTest.BROADCAST;
import static com.beltarel.hazatny.AudioCacheServiceTest.EXTRA;
import static com.beltarel.hazatny.TestHost.context;
import static com.beltarel.hazatny.TestHost.listen;
import static com.beltarel.hazatny.TestHost.runStarted;
import static com.beltarel.hazatny.TestHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
  /**
   * The song is 100,000 bytes of zeros except for the byte at index 500, which setUp sets to 7, so
   * a shifted or truncated copy fails the array comparison.
   */
  private static final byte[] SONG = new byte[100_000];

  private HttpServer server;
  /**
   * Counts hits on /song.mp3, so a test can prove that a cached item was served without a second
   * request.
   */
  private final AtomicInteger songRequests = new AtomicInteger();
  private ServiceController<AudioCacheService> controller;
  private AudioCacheApi api;

  @Before
  public void setUp() throws Exception {
    // Clears receivers left by earlier tests, so each listen list starts empty.
    TestHost.forgetReceivers();
    SONG[500] = 7;
    // Port 0 lets the operating system choose a free port; url() reads the chosen port back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/song.mp3", exchange -> {
      songRequests.incrementAndGet();
      exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
      exchange.sendResponseHeaders(200, SONG.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(SONG);
      }
    });
    // This path answers a 200 with a text/html type and a 6-byte body, so the downloader must
    // reject it by content type rather than by status.
    server.createContext("/page.mp3", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
      exchange.sendResponseHeaders(200, 6);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write("<html>".getBytes("UTF-8"));
      }
    });
    server.start();
    // The service is created but not started; the test drives it through the bound api.
    controller = Robolectric.buildService(AudioCacheService.class).create();
    api = AudioCacheServiceTest.bind(controller);
  }

  @After
  public void tearDown() {
    server.stop(0);
    // Switches connectivity back on, because the error test turns it off.
    AudioCacheServiceTest.setConnected(true);
  }

  private String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  @Test
  public void downloadFetchesIntoTheCache() throws Exception {
    List<Intent> downloaded = listen(BROADCAST + "DOWNLOADED");
    List<Intent> already = listen(BROADCAST + "ALREADY_IN_CACHE");
    // A one-element array lets the anonymous receiver store the last progress maximum it sees.
    int[] progressMax = {-1};
    IntentFilter progress = new IntentFilter("com.beltarel.hazatny.FileDownloader.broadcast.PROGRESS");
    progress.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // On each progress broadcast, this reads the download notification's maximum; after the
        // last one it must equal SONG.length, 100000.
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
        progressMax[0] = notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
      }
    }, progress);
    // The first broadcast sent on the context after the download must be this intent with action
    // "play".
    PendingIntent play = PendingIntent.getBroadcast(context(), 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);

    // The download only queues work: nothing is fetched until runStarted runs the FileDownloader
    // that the service started.
    assertTrue(api.download(url("/song.mp3"), false, true, play));
    runStarted(FileDownloader.class);
    waitFor(() -> !downloaded.isEmpty());

    String path = api.getItemPath(url("/song.mp3"));
    assertEquals(path, downloaded.get(0).getStringExtra(EXTRA + "TO_PATH"));
    assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
    assertTrue(api.isItemCached(url("/song.mp3")));
    assertEquals(CacheItem.ItemState.DOWNLOADED, api.getItem(url("/song.mp3")).state);
    assertEquals(SONG.length, progressMax[0]);
    assertEquals("play", shadowOf(context()).getBroadcastIntents().get(0).getAction());

    // The URL is already cached, so no downloader runs; ALREADY_IN_CACHE arrives once the main
    // looper idles, the service leaves the foreground and the request count stays at 1.
    assertTrue(api.download(url("/song.mp3"), false, false, null));
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertEquals(path, already.get(0).getStringExtra(EXTRA + "TO_PATH"));
    assertTrue(shadowOf(controller.get()).isForegroundStopped());
    assertEquals(1, songRequests.get());

    // With the second argument true, the cached URL is fetched again, which raises the request
    // count to 2 and sends a second DOWNLOADED.
    assertTrue(api.download(url("/song.mp3"), true, false, null));
    runStarted(FileDownloader.class);
    waitFor(() -> downloaded.size() == 2);
    assertEquals(2, songRequests.get());
  }

  @Test
  public void htmlAnswersAndHttpErrorsEndInErrorAndOfflineIsRefused() {
    List<Intent> errors = listen(BROADCAST + "ERROR");
    // This sends the download intent directly to the service instead of going through the api.
    controller.withIntent(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url("/page.mp3"))).startCommand(0, 1);
    runStarted(FileDownloader.class);
    waitFor(() -> errors.size() == 1);
    assertNotNull(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    assertFalse(api.isItemCached(url("/page.mp3")));
    // After the rejected HTML answer, no file may remain at the item's path.
    assertFalse(new File(api.getItemPath(url("/page.mp3"))).exists());

    // The server has no handler for /gone.mp3, so it answers 404, and that number must appear in
    // the error message.
    assertTrue(api.downloadFile(url("/gone.mp3")));
    runStarted(FileDownloader.class);
    waitFor(() -> errors.size() == 2);
    assertTrue(errors.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
    assertEquals(CacheItem.ItemState.ERROR, api.getItem(url("/gone.mp3")).state);

    // While offline, download returns false and the service still leaves the foreground.
    AudioCacheServiceTest.setConnected(false);
    assertFalse(api.download(url("/song.mp3"), false, false, null));
    assertTrue(shadowOf(controller.get()).isForegroundStopped());
  }

  @Test
  public void downloadForAnotherCacheFileIsSavedThereByTheUpdater() throws Exception {
    List<Intent> downloaded = listen(BROADCAST + "DOWNLOADED");
    // START with FILENAME selects the cache file; the download is queued while old.cache is
    // current.
    controller.withIntent(new Intent(ACTION + "START").putExtra(EXTRA + "FILENAME", "old.cache")).startCommand(0, 1);
    assertTrue(api.downloadFile(url("/song.mp3")));
    // The cache is switched to new.cache before the downloader runs, so the result must still land
    // in old.cache.
    controller.withIntent(new Intent(ACTION + "START").putExtra(EXTRA + "FILENAME", "new.cache")).startCommand(0, 1);

    runStarted(FileDownloader.class);
    // The updater must run after the downloader; it saves the item into the cache it was queued
    // for.
    runStarted(AudioCacheUpdater.class);
    waitFor(() -> !downloaded.isEmpty());

    assertTrue(AudioCacheService.getCacheMap("old.cache").isItemCached(url("/song.mp3")));
    assertFalse(api.containsItem(url("/song.mp3")));
    String saved = new String(Files.readAllBytes(context().getFileStreamPath("old.cache").toPath()), "UTF-8");
    // Each saved entry begins with the URL followed by a tab.
    assertTrue(saved.startsWith(url("/song.mp3") + "\t"));
  }
}
