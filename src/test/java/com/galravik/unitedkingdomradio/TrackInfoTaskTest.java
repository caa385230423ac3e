/*
 * Checks three track-info tasks under Robolectric by running each to completion and reading what
 * it hands back through a shared two-slot array. The stream task is pointed at a local HTTP server
 * that serves an ordinary HTML page, and it must report the URL with -3. The asset task reads tags
 * seeded into the shadow metadata retriever. The file task gets a path whose retriever setup
 * throws, and it must deliver null.
 */
package com.galravik.unitedkingdomradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Slot 0 holds the delivered result, or the URL on error, and slot 1 holds the error code;
     * JUnit builds a fresh instance per test, so nothing carries over between tests.
     */
    private final Object[] delivered = new Object[2];

    private final StreamInfoTask.ResolveListener listener = new StreamInfoTask.ResolveListener() {
        @Override
        public void onResolved(TrackInfo2 info) {
            delivered[0] = info;
        }

        @Override
        public void onError(String url, int code) {
            delivered[0] = url;
            delivered[1] = code;
        }
    };

    /**
     * Writes slot 0 just as the listener does, so each test reads the same slot whichever
     * interface its task calls.
     */
    private final TrackInfoCallback callback = info -> delivered[0] = info;

    /** Runs the task as an activity does and lets the UI thread take its result. */
    private void run(TrackInfoTask task, Object param) throws Exception {
        task.execute(param);
        // Waits up to 20 seconds for the background work; the result is then posted to the main
        // looper but not yet run.
        task.get(20, TimeUnit.SECONDS);
        // Runs the queued main-thread work so the callback has filled the array before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void htmlPageThatIsNotAStatusPageGivesMinusThree() throws Exception {
        // Port 0 lets the system pick a free port, and the URL is built from the one actually
        // bound.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", exchange -> {
            byte[] page = "<html><body><h1>Welcome, listener</h1></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        web.start();
        String url = "http://127.0.0.1:" + web.getAddress().getPort() + "/";
        try {
            run(new StreamInfoTask(listener), url);
        } finally {
            // Stopping in finally keeps a failing task from leaving the server running.
            web.stop(0);
        }
        assertEquals(url, delivered[0]);
        assertEquals(-3, delivered[1]);
    }

    @Test
    public void assetTagsComeBackWithEmptyForAMissingTag() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        Files.write(file.toPath(), new byte[64]);
        AssetFileDescriptor fd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        // The shadow matches on descriptor, offset 0 and length 64, so the task sees these tags
        // only when it opens the asset with those same values.
        ShadowMediaMetadataRetriever.addMetadata(toDataSource(fd.getFileDescriptor(), 0, 64),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Asset Title");
        ShadowMediaMetadataRetriever.addMetadata(toDataSource(fd.getFileDescriptor(), 0, 64),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
        run(new AssetInfoTask(callback), fd);
        TrackInfo info = (TrackInfo) delivered[0];
        assertEquals("Asset Title", info.title);
        assertEquals("Asset Artist", info.artist);
        // No year tag is seeded, so an empty string is expected rather than null.
        assertEquals("", info.year);
    }

    @Test
    public void missingFileGivesNull() throws Exception {
        String path = "/nonexistent/track.mp3";
        // As on a device, the retriever cannot open a file that is not there.
        ShadowMediaMetadataRetriever.addException(toDataSource(path), new IllegalArgumentException("no such file"));
        // Starting from a non-null value shows that null was actually delivered and that the slot
        // was not just left untouched.
        delivered[0] = new TrackInfo();
        run(new FileInfoTask(callback), path);
        assertNull(delivered[0]);
    }
}
