package com.galravik.unitedkingdomradio;

import static com.galravik.unitedkingdomradio.StationHost.showingDialog;
import static com.galravik.unitedkingdomradio.StationHost.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import stubs.ShoutcastServer;

/**
 * Track info where the stations differ, each through its own code: what a failed live-stream lookup shows and whether
 * the address is asked again, what an unreadable file shows, and which tags a file gives. One station for each
 * distinct behaviour; StationJobsTest runs every station's successful lookups.
 */
@RunWith(RobolectricTestRunner.class)
public class StationTrackInfoTest {
    private ShoutcastServer server;
    private StationHost host;
    private Activity activity;
    private RecyclerView list;

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    private void open(String station) throws Exception {
        host = new StationHost();
        activity = host.launch(station);
        list = (RecyclerView) activity.findViewById(R.id.recycler);
        AudioService service = host.audioService();
        assertTrue(host.runUntil(() -> list.getChildCount() > 1 && service.isPlaying(), 10000));
    }

    private AudioItem row(int index) {
        return ((PlaylistAdapter) list.getAdapter()).getItem(index);
    }

    private static String info(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    private static BooleanSupplier toast(int text, Activity activity) {
        return () -> activity.getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    /** Lets a lookup that shows nothing end (the stand-in answers at once or refuses at once). */
    private void settle() throws InterruptedException {
        host.runUntil(() -> false, 2000);
    }

    /**
     * Track info of the live stream whose server is down: what shows. Then the server is up again and the next
     * Track info either asks it (the dialog shows its song) or takes the remembered failure (the row's own info).
     */
    private void failedLookup(String station, BooleanSupplier shows, boolean askedAgain) throws Exception {
        open(station);
        server = new ShoutcastServer(0, StationHost.BITRATE, StationHost.SONG);
        server.start();
        int port = server.getPort();
        server.stop();
        row(0).uri = "http://localhost:" + port + "/";
        trackInfo(activity, 0);
        if (shows != null) {
            assertTrue(host.runUntil(shows, 30000));
        } else {
            settle();
            assertNull(ShadowToast.getTextOfLatestToast());
            assertFalse(showingDialog(R.id.title_text));
        }

        // Android prepares a managed dialog at each show, Robolectric only when it creates one: the dialog shown goes,
        // so that the next show prepares it again.
        Dialog shown = ShadowDialog.getLatestDialog();
        for (int id = 0; shown != null && id < 10; id++) {
            if (shadowOf(activity).getDialogById(id) == shown) {
                activity.removeDialog(id);
            }
        }
        ShadowToast.reset();
        server = new ShoutcastServer(port, StationHost.BITRATE, StationHost.SONG);
        server.start();
        trackInfo(activity, 0);
        assertTrue(host.runUntil(() -> showingDialog(R.id.title_text), 30000));
        assertEquals(info(R.id.title_text), askedAgain, info(R.id.title_text).endsWith(StationHost.SONG));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedLookupShowsTheErrorToastAndIsRemembered() throws Exception {
        failedLookup("Radio97543", () -> toast(R.string.unable_to_get_track_info, activity).getAsBoolean()
                && !showingDialog(R.id.title_text), false);
    }

    @Test
    public void failedLookupShowsTheStationsOwnToast() throws Exception {
        failedLookup("Radio97588", () -> toast(R.string.error_invalid_track_info_response, activity).getAsBoolean(), false);
    }

    @Test
    public void failedLookupOf97577ShowsTheErrorToastAndIsRemembered() throws Exception {
        failedLookup("Radio97577", () -> toast(R.string.unable_to_get_track_info, activity).getAsBoolean(), false);
    }

    @Test
    public void failedLookupShowsTheRowsInfoAndIsRemembered() throws Exception {
        failedLookup("Radio97553", () -> showingDialog(R.id.title_text) && ShadowToast.getTextOfLatestToast() == null, false);
    }

    @Test
    public void failedLookupOf97546ShowsTheRowsInfoAndIsRemembered() throws Exception {
        failedLookup("Radio97546", () -> showingDialog(R.id.title_text), false);
    }

    @Test
    public void failedLookupOnlyClosesTheProgressDialogAndIsRemembered() throws Exception {
        failedLookup("Radio97544", null, false);
    }

    @Test
    public void failedLookupOf97599OnlyClosesTheProgressDialogAndIsRemembered() throws Exception {
        failedLookup("Radio97599", null, false);
    }

    @Test
    public void failedRequestShowsTheIoErrorAndIsAskedAgain() throws Exception {
        failedLookup("Radio97563", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
            return message != null && dialog.isShowing()
                    && message.getText().toString().equals(activity.getString(R.string.io_error_occurred, row(0).uri));
        }, true);
    }

    /** Track info of row 1, a remote file that cannot be read. */
    private void unreadableFile(String station) throws Exception {
        open(station);
        ShadowMediaMetadataRetriever.addException(toDataSource(row(1).uri, new HashMap<String, String>()),
                new IllegalArgumentException("not an audio file"));
        trackInfo(activity, 1);
    }

    @Test
    public void unreadableFileGivesWhatTheStationsOwnFailurePathGives() throws Exception {
        // Most stations show the row's own title with no tags.
        unreadableFile("Radio97543");
        assertTrue(host.runUntil(() -> showingDialog(R.id.title_text), 30000));
        assertTrue(info(R.id.title_text).startsWith(row(1).title));
        assertEquals("", info(R.id.artist_text));

        unreadableFile("Radio97546");
        assertTrue(host.runUntil(toast(R.string.track_no_info, activity), 30000));

        unreadableFile("Radio97563");
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && activity.getString(R.string.io_error_occurred, row(1).uri).equals(
                        ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()),
                30000));

        ShadowToast.reset();
        ShadowDialog.reset();
        unreadableFile("Radio97553");
        settle();
        assertFalse(showingDialog(R.id.title_text));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** Track info of row 1, a remote file with these tags (title, artist, genre). */
    private void fileTags(String title, String artist, String genre) throws Exception {
        HashMap<String, String> headers = new HashMap<>();
        String uri = row(1).uri;
        ShadowMediaMetadataRetriever.addMetadata(toDataSource(uri, headers), MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(toDataSource(uri, headers), MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(toDataSource(uri, headers), MediaMetadataRetriever.METADATA_KEY_GENRE, genre);
        trackInfo(activity, 1);
        assertTrue(host.runUntil(() -> showingDialog(R.id.title_text), 30000));
    }

    @Test
    public void fileTagsGiveTheTitleWhereTheStationTakesIt() throws Exception {
        open("Radio97562");
        fileTags("A tagged title", "An artist", "");
        assertTrue(info(R.id.title_text).startsWith("A tagged title"));
        assertEquals("An artist", info(R.id.artist_text));

        // Radio97553 takes the title from the tags, the artist from the row (which has none).
        open("Radio97553");
        fileTags("Another tagged title", "Another artist", "");
        assertTrue(info(R.id.title_text).startsWith("Another tagged title"));
        assertEquals("", info(R.id.artist_text));
    }

    @Test
    public void genreTagStandsInForAMissingDescription() throws Exception {
        open("Radio97569");
        row(1).description = "";
        fileTags("", "", "Folk");
        assertEquals("Folk", info(R.id.description_text));
    }
}
