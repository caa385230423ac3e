package com.galravik.unitedkingdomradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.Arrays;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Stations 97553 to 97562, each started as the manifest starts it: their own track-info and share code
 * (row 0 is the live stream on the stand-in server, row 1 a remote file on this machine).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Stations97553To97562Test {
    @Parameters(name = "{0}")
    public static List<Object[]> stations() {
        Object[][] names = new Object[10][];
        for (int i = 0; i < names.length; i++) {
            names[i] = new Object[] {"Radio" + (97553 + i)};
        }
        return Arrays.asList(names);
    }

    private final String name;
    private StationHost host;
    private Activity station;
    private RecyclerView list;

    public Stations97553To97562Test(String name) {
        this.name = name;
    }

    @Before
    public void setUp() throws Exception {
        host = new StationHost();
        host.startStreamServer();
        station = host.launch(name);
        list = (RecyclerView) station.findViewById(R.id.recycler);
        assertTrue(host.runUntil(() -> list.getChildCount() == 2 && host.audioService().isPlaying(), 10000));
    }

    @After
    public void tearDown() throws Exception {
        host.stopStreamServer();
    }

    /** Long-presses the row and picks "Track info" from the context menu it builds. */
    private void trackInfo(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(station);
        list.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == 6) {
                station.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
                return;
            }
        }
        fail("no track info entry");
    }

    private boolean showingDialog(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(id) != null
                && dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServersStatusAndAFailureOnce() throws Exception {
        String live = "Radio " + name.substring(5) + " live";
        trackInfo(0);
        assertTrue(host.runUntil(() -> showingDialog(R.id.shoutcast_text), 10000));
        assertEquals(live + "\n\n" + StationHost.SONG, dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Stream is online\n"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric prepares a managed dialog only when it creates it; a device prepares it each time it is shown.
        station.removeDialog(2);

        // With the server down the lookup fails: the error toast, and the address is not asked again.
        host.stopServer();
        trackInfo(0);
        assertTrue(host.runUntil(() -> station.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()), 10000));
        ShadowToast.reset();
        trackInfo(0);
        assertTrue(host.runUntil(() -> showingDialog(R.id.title_text), 2000));
        assertEquals(live, dialogText(R.id.title_text));
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfTheRemoteFileShowsItsTags() throws Exception {
        // As a device reads them from the file the stand-in server serves.
        DataSource file = DataSource.toDataSource("http://localhost:8000/" + name.toLowerCase() + ".mp3", new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in stream");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, StationHost.SONG);
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        trackInfo(1);
        assertTrue(host.runUntil(() -> showingDialog(R.id.year_text), 10000));
        assertEquals("Radio " + name.substring(5) + " recording", dialogText(R.id.title_text));
        assertEquals("Stand-in stream", dialogText(R.id.artist_text));
        assertEquals(StationHost.SONG, dialogText(R.id.album_text));
        assertEquals("2026", dialogText(R.id.year_text));
        assertFalse(showingDialog(R.id.shoutcast_text));
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        shadowOf(station).clickMenuItem(R.id.share);
        Intent sent = shadowOf(station).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Radio " + name.substring(5) + " live http://localhost:8000/", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
