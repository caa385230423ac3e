/*
 * Runs the share and successful track-info checks once per station, taking every station from
 * AllStationsTest.stations() except Radio97542. Each run launches the station through StationHost
 * and, in setUp, waits until there are two rows and the audio service is playing. The tests then
 * use the share menu item or the Track info context entry and read the intent that was started or
 * the latest dialog. Only the live-stream test starts its own server, which tearDown stops.
 */
package com.galravik.unitedkingdomradio;

import static com.galravik.unitedkingdomradio.StationHost.showingDialog;
import static com.galravik.unitedkingdomradio.StationHost.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import stubs.ShoutcastServer;

/**
 * Share and successful track info of every station but Radio97542 (which has its own test), each through its own code
 * (where the stations differ: StationTrackInfoTest), started as
 * the manifest starts it: row 0 is the live stream, row 1 a remote file. The live stream is pointed at a stand-in
 * server of the test's own, on a free port.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationJobsTest {
    @Parameters(name = "{0}")
    public static List<Object[]> stations() throws Exception {
        // removeIf below needs this list to be modifiable; element 0 of each entry is the
        // station's simple class name.
        List<Object[]> stations = AllStationsTest.stations();
        // station[0] becomes the test name through the Parameters pattern "{0}".
        stations.removeIf(station -> station[0].equals("Radio97542"));
        return stations;
    }

    private final String station;
    private ShoutcastServer server;
    private StationHost host;
    private Activity activity;
    private RecyclerView list;

    public StationJobsTest(String station) {
        this.station = station;
    }

    @Before
    public void setUp() throws Exception {
        host = new StationHost();
        activity = host.launch(station);
        list = (RecyclerView) activity.findViewById(R.id.recycler);
        AudioService service = host.audioService();
        // More than one row is needed because the track-info tests use both row 0 and row 1.
        assertTrue(host.runUntil(() -> list.getChildCount() > 1 && service.isPlaying(), 10000));
    }

    @After
    public void tearDown() throws Exception {
        // server is only set by tests that called streamFromOwnServer.
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the test's own stand-in server and points the live stream row at it. */
    private void streamFromOwnServer() throws Exception {
        // Port 0 lets the system pick a free port, and getPort then gives the real one for the
        // row's uri.
        server = new ShoutcastServer(0, StationHost.BITRATE, StationHost.SONG);
        server.start();
        ((PlaylistAdapter) list.getAdapter()).getItem(0).uri = "http://localhost:" + server.getPort() + "/";
    }

    private String info(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // A field that is not visible reads as "", so a missing tag and an empty one compare the
        // same.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        AudioService service = host.audioService();
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The expected text is "Listening to", the now-playing text and the current item's uri,
        // separated by single spaces.
        assertEquals("Listening to " + service.getNowPlayingText() + " " + service.getCurrentItem().uri,
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServersStatus() throws Exception {
        streamFromOwnServer();
        trackInfo(activity, 0);
        // The 30000 ms budget is counted in looper steps, so a slow lookup thread still gets
        // enough steps to show the dialog.
        assertTrue(host.runUntil(() -> showingDialog(R.id.title_text), 30000));
        // The title ends with a blank line and then the song the server reports; the failure
        // message shows the whole text.
        assertTrue(info(R.id.title_text), info(R.id.title_text).endsWith("\n\n" + StationHost.SONG));
        assertTrue(info(R.id.shoutcast_text), info(R.id.shoutcast_text).contains("Bitrate: " + StationHost.BITRATE));
    }

    @Test
    public void trackInfoOfTheRemoteFileShowsItsTags() throws Exception {
        // The metadata must be keyed by the same uri the service reads and by an empty header map,
        // or the retriever will not find it.
        String uri = host.audioService().getPlaylist().getUri(1);
        HashMap<String, String> headers = new HashMap<>();
        ShadowMediaMetadataRetriever.addMetadata(toDataSource(uri, headers), MediaMetadataRetriever.METADATA_KEY_ARTIST, "An artist");
        ShadowMediaMetadataRetriever.addMetadata(toDataSource(uri, headers), MediaMetadataRetriever.METADATA_KEY_ALBUM, "An album");
        // The year is stored as a string, and the dialog is expected to show it unchanged.
        ShadowMediaMetadataRetriever.addMetadata(toDataSource(uri, headers), MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        trackInfo(activity, 1);
        assertTrue(host.runUntil(() -> showingDialog(R.id.title_text), 30000));
        // Radio97553 takes artist, album and year from the row, which has none (StationTrackInfoTest).
        boolean fromRow = station.equals("Radio97553");
        assertEquals(fromRow ? "" : "An artist", info(R.id.artist_text));
        assertEquals(fromRow ? "" : "An album", info(R.id.album_text));
        assertEquals(fromRow ? "" : "2001", info(R.id.year_text));
    }
}
