/*
 * Runs the Radio97542 activity end to end through StationHost, which launches it and serves a
 * Shoutcast stream on STREAM_PORT. setUp waits until the list has rows and AudioService is
 * playing, so every test starts with the first track playing. Tests press buttons, indicators and
 * menu items, then poll with host.runUntil because playback, playlist fetches and status requests
 * finish asynchronously. Views are read back through text, marked and shown. A test needing
 * another song replaces the host's server with its own ShoutcastServer, which tearDown stops along
 * with the host's.
 */
package com.galravik.unitedkingdomradio;

import static com.galravik.unitedkingdomradio.StationHost.showingDialog;
import static com.galravik.unitedkingdomradio.StationHost.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ShoutcastServer;

/** Radio97542 started as the manifest starts it, with its services run by the host and the stand-in stream server. */
@RunWith(RobolectricTestRunner.class)
public class Radio97542Test {
    private StationHost host;
    private Radio97542 station;
    private RecyclerView list;
    private AudioService service;
    /**
     * Set only by serve, so tearDown stops it only in tests that replaced the host's server.
     */
    private ShoutcastServer server;

    @Before
    public void setUp() throws Exception {
        host = new StationHost();
        host.startStreamServer();
        station = host.launch("Radio97542");
        list = (RecyclerView) station.findViewById(R.id.recycler);
        service = host.audioService();
        // runUntil gives up after the limit; a false result fails setup here.
        assertTrue(host.runUntil(() -> list.getChildCount() > 0 && service.isPlaying(), 10000));
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.stop();
        }
        host.stopStreamServer();
    }

    /** Puts a stand-in server that names this song on the stations' port, in place of the host's. */
    private void serve(String song) throws Exception {
        // The host's server is stopped first so the new one can bind the same port.
        host.stopServer();
        server = new ShoutcastServer(StationHost.STREAM_PORT, StationHost.BITRATE, song);
        server.start();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * A row is the playing one when its row_now_playing view is VISIBLE; rows are read as laid-out
     * children, so both rows must be bound.
     */
    private boolean marked(int row) {
        return list.getChildAt(row).findViewById(R.id.row_now_playing).getVisibility() == View.VISIBLE;
    }

    private boolean shown(int id) {
        return station.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * After stop, play replaces pause and row 0 loses its mark; play then restarts on row 0 and
     * restores both.
     */
    @Test
    public void stopButtonStopsAndPlayButtonPlaysAgain() throws Exception {
        station.findViewById(R.id.stop).performClick();
        assertTrue(host.runUntil(service::isStopped, 5000));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertFalse(marked(0));

        station.findViewById(R.id.play).performClick();
        assertTrue(host.runUntil(service::isPlaying, 5000));
        assertTrue(shown(R.id.pause));
        assertTrue(marked(0));
    }

    /**
     * Row 1 is the live item, titled by the playlist, while row 0 shows the song the host's server
     * names.
     */
    @Test
    public void nextPreviousAndATapChangeTheRow() throws Exception {
        station.findViewById(R.id.next).performClick();
        assertTrue(host.runUntil(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 1, 5000));
        assertEquals("Radio 97542 live", text(station.getWindow().getDecorView(), R.id.track_title));
        assertTrue(marked(1));
        assertFalse(marked(0));

        station.findViewById(R.id.prev).performClick();
        assertTrue(host.runUntil(() -> marked(0) && !marked(1), 5000));
        assertEquals(StationHost.SONG, text(station.getWindow().getDecorView(), R.id.track_title));

        // Row 1 holds the same address as row 0: the tap still plays row 1.
        list.getChildAt(1).performClick();
        assertTrue(host.runUntil(() -> marked(1) && !marked(0), 5000));
        assertEquals("Radio 97542 live", text(station.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void shuffleIndicatorTurnsShuffleOnWithAToast() {
        // A single tap from the starting mode turns shuffle on and toasts it.
        station.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(station.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void indicatorsGoOnFromTheCurrentMode() {
        // Repeat cycles current song, all songs, then off, so three taps end on OFF; two shuffle
        // taps end back at SEQUENTIAL.
        String[] repeatToasts = {station.getString(R.string.repeating_current_song),
                station.getString(R.string.repeating_all_songs), station.getString(R.string.repeat_is_off)};
        for (String toast : repeatToasts) {
            station.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);

        station.findViewById(R.id.indicator_shuffle).performClick();
        station.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(station.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void refreshFetchesThePlaylistAgainBehindTheSpinnerAndSavesIt() throws Exception {
        // The stand-in server now names another song: only a new fetch of listen.pls puts it in row 0.
        serve("Another song");
        MenuItem refresh = ((Toolbar) station.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Refresh shows a progress action view while the fetch runs and clears it when done; the
        // new song then reaches row 0, and the status becomes SAVED once the file is written.
        station.onOptionsItemSelected(refresh);
        assertTrue(refresh.getActionView() != null);
        assertTrue(host.runUntil(() -> refresh.getActionView() == null, 10000));
        assertTrue(host.runUntil(() -> "Another song".equals(text(list.getChildAt(0), R.id.row_title)), 5000));
        assertTrue(host.runUntil(() -> Radio97542_PlaylistManager.getStatus(station) == PlaylistStatus.SAVED, 10000));
        // The saved file itself must hold the new song name.
        assertTrue(new String(Files.readAllBytes(station.getFileStreamPath("Radio97542_playlist.json").toPath()),
                StandardCharsets.UTF_8).contains("Another song"));
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        // The shared text is the current song followed by the stream server's base address.
        shadowOf(station).clickMenuItem(R.id.share);
        Intent sent = shadowOf(station).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to " + StationHost.SONG + " http://localhost:8000/", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServersStatus() throws Exception {
        // The song is the status page's last field, commas and all.
        serve("Artist, with comma - Song");
        // An open connection that has read one byte is counted by the server, so its status
        // reports one listener.
        try (Socket listener = new Socket("localhost", StationHost.STREAM_PORT)) {
            OutputStream out = listener.getOutputStream();
            out.write("GET / HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = listener.getInputStream();
            in.read();

            // Row 1 is the live stream, so its info comes from the server's status page; the
            // socket stays open until the dialog shows, keeping the count at one.
            trackInfo(station, 1);
            assertTrue(host.runUntil(() -> showingDialog(R.id.shoutcast_text), 10000));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title joins the item title and the song with a blank line.
        assertEquals("Radio 97542 live\n\nArtist, with comma - Song", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Stream is online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 32\nBitrate: 128 kbit/s",
                text(dialog.getWindow().getDecorView(), R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfAnUnreachableStreamShowsTheErrorToastAndIsNotAskedAgain() throws Exception {
        // With no server the status request fails, so only the error toast shows and no dialog.
        host.stopServer();
        trackInfo(station, 1);
        assertTrue(host.runUntil(() -> station.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(showingDialog(R.id.title_text));

        // The failed address is remembered: the next request shows the item's own info at once.
        ShadowToast.reset();
        trackInfo(station, 1);
        assertTrue(host.runUntil(() -> showingDialog(R.id.title_text), 2000));
        assertEquals("Radio 97542 live", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }
}
