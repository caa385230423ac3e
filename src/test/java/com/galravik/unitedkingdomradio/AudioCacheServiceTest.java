/*
 * setUp fills a 3 MiB pattern, serves it from an HTTP server on a free local port under three
 * paths, and registers a local receiver for the cache, downloader and loader broadcasts. The tests
 * send intents and then call await, which keeps starting the services the app requested and idling
 * the main looper until the wanted broadcast arrives. The release latch holds the /slow.mp3 answer
 * part way until a test or tearDown opens it; tearDown then destroys the services, unregisters the
 * receiver and stops the server.
 */
package com.galravik.unitedkingdomradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The offline cache driven as the stations drive it: intents to AudioCacheService, which runs
 * FileDownloader and the loader/saver services against an HTTP server on this machine. The test
 * plays the system's part: it starts each service the app asks for (one instance per class, ended
 * once it has stopped itself) and delivers the main thread's messages.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * Common prefix of the action, broadcast and extra names used below.
   */
  private static final String P = "com.galravik.unitedkingdomradio.";

  /**
   * 3 MiB is 3,145,728 bytes; setUp writes byte i as (byte) i, so a shifted or cut copy fails the
   * comparison.
   */
  private final byte[] audio = new byte[3 * 1024 * 1024];
  /**
   * Opened by cancelledDownloadLeavesNoFile to let the held answer finish, and by tearDown so no
   * server thread stays blocked.
   */
  private final CountDownLatch release = new CountDownLatch(1);
  /**
   * await removes the match inside its for-each loop; this list's iterator works on a snapshot, so
   * that is allowed.
   */
  private final List<Intent> received = new CopyOnWriteArrayList<>();
  private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
  /**
   * The start id last handed to each service class, compared with the id the service stopped
   * itself with.
   */
  private final Map<Class<?>, Integer> lastStartId = new HashMap<>();
  /**
   * One counter for all classes, so start ids only grow.
   */
  private int startId;
  private Application app;
  private HttpServer server;
  private String base;
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      received.add(intent);
    }
  };

  @Before
  public void setUp() throws IOException {
    app = RuntimeEnvironment.getApplication();
    for (int i = 0; i < audio.length; i++) {
      audio[i] = (byte)i;
    }
    // Port 0 lets the system pick a free port; base is built from the one it chose.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/track.mp3", exchange -> answer(exchange, "audio/mpeg", audio, false));
    server.createContext("/page.mp3", exchange -> answer(exchange, "text/html; charset=utf-8",
        "<html><body>Download page</body></html>".getBytes(), false));
    server.createContext("/slow.mp3", exchange -> answer(exchange, "audio/mpeg", audio, true));
    // A pool, so a /slow.mp3 handler blocked on the latch does not hold up other requests.
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();

    IntentFilter filter = new IntentFilter();
    for (String action : new String[] {"ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "SAVED", "ERROR"}) {
      filter.addAction(P + "AudioCache.broadcast." + action);
    }
    filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
    filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
    filter.addAction(P + "AudioCacheLoader.broadcast.LOADED");
    // A broadcast that carries CATEGORY_DEFAULT matches only a filter that lists it.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
  }

  @After
  public void tearDown() {
    // Opened before the server stops so the held handler can return.
    release.countDown();
    endServices();
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    server.stop(0);
  }

  @Test
  public void downloadIsCachedOnceThenDeleted() throws Exception {
    String uri = base + "/track.mp3";
    send("DOWNLOAD", uri);
    String path = await(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
    assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
    assertTrue(cacheService().getItem(uri).completed);

    // The same URI a second time must find the finished file instead of downloading again.
    send("DOWNLOAD", uri);
    assertEquals(path, await(P + "AudioCache.broadcast.ALREADY_IN_CACHE")
        .getStringExtra(P + "extra.TO_PATH"));
    // No download runs, so the download notification is gone.
    assertTrue(shadowOf(cacheService()).isForegroundStopped());

    send("DELETE", uri);
    await(P + "AudioCache.broadcast.DELETED");
    assertFalse(new File(path).exists());
    assertFalse(cacheService().getItem(uri).completed);
  }

  @Test
  public void htmlAnswerIsRefused() throws Exception {
    String uri = base + "/page.mp3";
    send("DOWNLOAD", uri);
    Intent error = await(P + "AudioCache.broadcast.ERROR");
    assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
    // The exact message the service reports for the text/html answer.
    assertEquals("Unacceptable content-type.", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
    AudioCacheService service = cacheService();
    assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
    assertFalse(new File(service.getItemPath(uri)).exists());
  }

  @Test
  public void cancelledDownloadLeavesNoFile() throws Exception {
    String uri = base + "/slow.mp3";
    send("DOWNLOAD", uri);
    // Waiting for progress ensures the download is running while the server holds back the last
    // sixth of the body.
    await(P + "FileDownloader.broadcast.PROGRESS");
    AudioCacheService service = cacheService();
    service.cancelDownload(uri);
    await(P + "FileDownloader.broadcast.CANCELLED");
    release.countDown();
    // The second CANCELLED comes once the running download has stopped.
    await(P + "FileDownloader.broadcast.CANCELLED");
    String path = service.getItemPath(uri);
    assertFalse(new File(path).exists());
    // Neither the final file nor its ".part" file may remain.
    assertFalse(new File(path + ".part").exists());
    assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
    assertFalse(service.getItem(uri).completed);
  }

  @Test
  public void savedCacheLoadsBackItsRecords() throws Exception {
    String uri = base + "/track.mp3";
    String cacheFileName = "cache_test.dat";
    send("DOWNLOAD", uri);
    await(P + "AudioCache.broadcast.DOWNLOADED");
    Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
    app.startService(save.putExtra(P + "extra.FILENAME", cacheFileName));
    await(P + "AudioCache.broadcast.SAVED");

    // As after a restart of the app: no service runs and no map is held in memory.
    endServices();
    AudioCacheService.registerCache(cacheFileName, null);

    // The load below must rebuild the records from the saved file alone.
    Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class);
    app.startService(load.putExtra(P + "extra.FILENAME", cacheFileName));
    await(P + "AudioCacheLoader.broadcast.LOADED");
    AudioCacheService service = cacheService();
    // The cache is made active only after LOADED, so getItem reads the loaded records.
    service.setActiveCache(cacheFileName);
    CacheItem item = service.getItem(uri);
    assertTrue(item.completed);
    assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
    assertArrayEquals(audio, Files.readAllBytes(new File(service.getItemPath(item.fileName)).toPath()));
  }

  @Test
  public void firstActiveCacheKeepsWhatTheUnnamedOneGathered() throws Exception {
    String uri = base + "/track.mp3";
    send("DOWNLOAD", uri);
    await(P + "AudioCache.broadcast.DOWNLOADED");
    AudioCacheService service = cacheService();

    // Downloads made before any cache was named must still be found once a named cache becomes
    // active.
    service.setActiveCache("Radio97577_cache.dat");

    assertTrue(service.getItem(uri).completed);
  }

  private void answer(HttpExchange exchange, String contentType, byte[] body, boolean pause)
      throws IOException {
    exchange.getResponseHeaders().set("Content-Type", contentType);
    // Content-Length is the full size even when the body is held back.
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      // With the 3,145,728-byte body, a held answer sends 2,621,440 bytes, waits up to 20 seconds
      // for the latch, then sends the last 524,288.
      int first = pause ? body.length * 5 / 6 : body.length;
      out.write(body, 0, first);
      out.flush();
      if (pause) {
        release.await(20, TimeUnit.SECONDS);
      }
      out.write(body, first, body.length - first);
    }
    catch (IOException | InterruptedException e) {
      // The client went away.
    }
  }

  /**
   * Only asks for AudioCacheService with the action and source URI; startRequestedServices later
   * does the system's part.
   */
  private void send(String action, String uri) {
    Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
    app.startService(intent.putExtra(P + "extra.FROM_URI", uri));
  }

  private AudioCacheService cacheService() {
    return (AudioCacheService)running.get(AudioCacheService.class).get();
  }

  /** Delivers main-thread messages and starts requested services until the broadcast comes. */
  private Intent await(String action) throws Exception {
    // Gives up after 20 seconds and fails the test.
    long end = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < end) {
      // Services are started first, so intents sent since the last pass reach them before the
      // looper is idled.
      startRequestedServices();
      shadowOf(Looper.getMainLooper()).idle();
      for (Intent intent : received) {
        if (action.equals(intent.getAction())) {
          // Removing the match lets a later await for the same action wait for the next one, as
          // the cancel test needs for its two CANCELLED broadcasts.
          received.remove(intent);
          return intent;
        }
      }
      // A short pause so server and download threads can make progress.
      Thread.sleep(5);
    }
    fail("No broadcast " + action);
    return null;
  }

  /** Starts each service the app asked for, as the system would. */
  @SuppressWarnings("unchecked")
  private void startRequestedServices() throws ClassNotFoundException {
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      Class<? extends Service> type =
          (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
      ServiceController<? extends Service> controller = running.get(type);
      // An IntentService that has stopped itself after its last request is gone.
      if (controller != null && shadowOf(controller.get()).isStoppedBySelf() &&
          shadowOf(controller.get()).getStopSelfId() == lastStartId.get(type)) {
        controller.destroy();
        controller = null;
      }
      if (controller == null) {
        controller = Robolectric.buildService(type).create();
        running.put(type, controller);
      }
      // Read before the start so only a stopSelf during this start is caught below.
      boolean stopped = shadowOf(controller.get()).isStoppedBySelf();
      lastStartId.put(type, ++startId);
      // Flags 0 and the fresh start id, recorded above for the check on the next request.
      controller.withIntent(intent).startCommand(0, startId);
      // stopSelf() while starting (a matching CANCEL) ends the service at once.
      if (!stopped && shadowOf(controller.get()).isStoppedBySelf() &&
          shadowOf(controller.get()).getStopSelfId() != startId) {
        // Removed from the map, so the next request for this class builds a new instance.
        controller.destroy();
        running.remove(type);
      }
    }
  }

  /**
   * Destroys every running service and forgets them, so the next start creates fresh instances.
   */
  private void endServices() {
    for (ServiceController<? extends Service> controller : running.values()) {
      controller.destroy();
    }
    running.clear();
  }
}
