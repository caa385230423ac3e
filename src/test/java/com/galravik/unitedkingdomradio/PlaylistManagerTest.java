/*
 * Drives Radio97542_PlaylistManager through onStartCommand with LOAD, SAVE, EXPAND and CANCEL
 * intents and checks the local broadcasts it answers with. Replies are collected by a receiver and
 * polled by awaitBroadcast, which idles the main looper between real sleeps because the manager is
 * expected to finish off the test thread. The playlist is held in a static slot on the manager
 * class: tests set it before SAVE and EXPAND and read it after LOAD. The saved file lives in the
 * app's private files directory, so each test writes its own content first.
 */
package com.galravik.unitedkingdomradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Radio97542's PlaylistManager driven by the intents its station sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts are this prefix plus action.X or broadcast.X, while extras use the
     * EXTRA prefix, which has no station name.
     */
    private static final String PREFIX = "com.galravik.unitedkingdomradio.Radio97542.PlaylistManager.";
    private static final String EXTRA = "com.galravik.unitedkingdomradio.PlaylistManager.extra.";
    private static final String FILE = "Radio97542_playlist.json";
    /**
     * One day in milliseconds; the stale test stamps a file 25 hours old, one hour past it.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private Context context;
    /**
     * send clears this so only the replies to the current command are seen.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Every broadcast the manager may send is registered, so an unexpected outcome is still
        // captured and shown in awaitBroadcast's failure message.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /**
     * Each call builds a new manager through onCreate; tests that send several commands keep the
     * returned instance.
     */
    private Radio97542_PlaylistManager start() {
        return Robolectric.buildService(Radio97542_PlaylistManager.class).create().get();
    }

    /** Sends the intent as startService would and waits for the manager's first broadcast. */
    private Intent send(Radio97542_PlaylistManager manager, Intent intent, int startId) throws InterruptedException {
        received.clear();
        manager.onStartCommand(intent, 0, startId);
        // With a null action the first broadcast of any kind ends the wait, so a failure reply
        // returns too and the caller's assertion names it.
        return awaitBroadcast(null);
    }

    /** Waits for a broadcast with the action (any if null), delivered on the main looper. */
    private Intent awaitBroadcast(String action) throws InterruptedException {
        // Up to 1000 rounds of at least 10 ms each, roughly ten seconds, before failing with what
        // did arrive.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (action == null || action.equals(intent.getAction())) {
                    return intent;
                }
            }
            // A real sleep, not looper time: the manager's work needs wall-clock time to run.
            Thread.sleep(10);
        }
        throw new AssertionError("no broadcast " + action + ", got " + received);
    }

    /**
     * LOAD of FILE with the given maximum age; the tests use one day for the fresh and stale cases
     * and 0 to accept any age.
     */
    private Intent load(long maxAgeMillis) {
        Intent intent = new Intent(PREFIX + "action.LOAD", null, context, Radio97542_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        return intent;
    }

    private Intent expand() {
        // EXPAND fills the playlist held in the manager's static slot, so one is built from the
        // station's path and owner class and set before the intent goes out.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Radio97542/radio_playlist_468639_504518_97542";
        expander.ownerClassName = "com.galravik.unitedkingdomradio.Radio97542";
        Radio97542_PlaylistManager.setCurrentPlaylist(expander.build());
        Intent intent = new Intent(PREFIX + "action.EXPAND", null, context, Radio97542_PlaylistManager.class);
        // The track files, titles, descriptions and types are passed as resource ids of the
        // station's string arrays.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio97542_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio97542_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio97542_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio97542_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /**
     * Writes a timestamp object on the first line and an empty items list on the second, so LOAD
     * can be tested on the file's age alone.
     */
    private void writeFileStamped(long timestamp) throws Exception {
        try (OutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(("{\"timestamp\":" + timestamp + "}\n{\"items\":[]}\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * A round trip: SAVE writes a two-track playlist, then a new manager LOADs it within a day.
     * The types "asset" and "stream" must come back as an asset and a live stream, and the id
     * travels in the PLAYLIST_ID extra.
     */
    @Test
    public void savedPlaylistLoadsFresh() throws Exception {
        Playlist playlist = new Playlist.PlaylistExpander("com.galravik.unitedkingdomradio.Radio97542", "Radio97542")
                .addTracks(new String[] {"a.mp3", "http://127.0.0.1/live"}, new String[] {"A", "Live"},
                        new String[] {"", ""}, new String[] {"asset", "stream"}).build();
        Radio97542_PlaylistManager.setCurrentPlaylist(playlist);
        Intent save = new Intent(PREFIX + "action.SAVE", null, context, Radio97542_PlaylistManager.class);
        save.putExtra(EXTRA + "FILENAME", FILE);
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", send(start(), save, 1).getAction());
        // Cleared so the playlist read afterwards can only come from the file.
        Radio97542_PlaylistManager.setCurrentPlaylist(null);

        Intent loaded = send(start(), load(DAY), 1);

        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(PlaylistStatus.FRESH, Radio97542_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
        Playlist read = Radio97542_PlaylistManager.getCurrentPlaylist();
        assertEquals(playlist.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(2, read.size());
        assertEquals("http://127.0.0.1/live", read.getUri(1));
        assertTrue(read.getItem(1).type.isLiveStream());
        assertTrue(read.getItem(0).isAsset());
    }

    /**
     * Nothing was written in this test, so LOAD must answer PLAYLIST_NOT_LOADED with status
     * NOT_FOUND.
     */
    @Test
    public void missingFileIsNotFound() throws Exception {
        Intent result = send(start(), load(DAY), 1);

        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals(PlaylistStatus.NOT_FOUND.name(), result.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void fileOlderThanMaxAgeOrStampedAheadIsStale() throws Exception {
        // 25 hours old against a 24-hour maximum age.
        writeFileStamped(System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        assertEquals(PlaylistStatus.STALE.name(), send(start(), load(DAY), 1).getStringExtra(EXTRA + "STATUS"));

        // A stamp one hour in the future is also rejected as STALE.
        writeFileStamped(System.currentTimeMillis() + 60 * 60 * 1000L);
        assertEquals(PlaylistStatus.STALE.name(), send(start(), load(DAY), 1).getStringExtra(EXTRA + "STATUS"));
        // A max age of 0, as createLoadIntent sends, takes the file whatever its age.
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", send(start(), load(0), 1).getAction());
    }

    /**
     * CANCEL reaches the instance before EXPAND, yet the EXPAND must still report
     * CANCELLED_EXPANDING, and no later command may report it a second time.
     */
    @Test
    public void expansionAfterACancelIsReportedCancelledOnce() throws Exception {
        Radio97542_PlaylistManager manager = start();
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, context, Radio97542_PlaylistManager.class), 0, 1);
        manager.onStartCommand(expand(), 0, 2);
        Intent save = new Intent(PREFIX + "action.SAVE", null, context, Radio97542_PlaylistManager.class);
        manager.onStartCommand(save.putExtra(EXTRA + "FILENAME", FILE), 0, 3);

        // The SAVE queued behind the EXPAND tells that the EXPAND is done.
        awaitBroadcast(PREFIX + "broadcast.PLAYLIST_SAVED");
        // Only ERROR broadcasts are kept, by their STATUS extra; any other error status breaks the
        // equality below.
        List<String> errors = new ArrayList<>();
        for (Intent intent : received) {
            if ((PREFIX + "broadcast.ERROR").equals(intent.getAction())) {
                errors.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        assertEquals(List.of(PlaylistStatus.CANCELLED_EXPANDING.name()), errors);
    }

    @Test
    public void cancelStopsAnExpansionInFlight() throws Exception {
        // Radio97542's playlist track is on the stand-in server's port: the test takes that port (under the server's
        // lock) and holds the request until the CANCEL is in.
        StationHost host = new StationHost();
        // Starting and then stopping the host's server leaves STREAM_PORT free for the raw socket
        // below, bound to loopback only.
        host.startStreamServer();
        host.stopServer();
        try (ServerSocket port = new ServerSocket(StationHost.STREAM_PORT, 50, InetAddress.getLoopbackAddress())) {
            Radio97542_PlaylistManager manager = start();
            manager.onStartCommand(expand(), 0, 1);
            // accept waits at most ten seconds for the expansion's request, then throws
            // SocketTimeoutException.
            port.setSoTimeout(10000);
            try (Socket request = port.accept()) {
                manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, context, Radio97542_PlaylistManager.class), 0, 2);
                // The 404 goes out only after CANCEL, so the cancel is in before the fetch ends;
                // the socket closes with the try block.
                request.getOutputStream().write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            }
            // The cancel status is expected even though the fetch itself also failed.
            Intent result = awaitBroadcast(PREFIX + "broadcast.ERROR");
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), result.getStringExtra(EXTRA + "STATUS"));
        } finally {
            host.stopStreamServer();
        }
    }
}
