package com.galravik.unitedkingdomradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Radio97568's track info through its own pieces Radio97568$15..$18, started as the manifest starts it. */
@RunWith(RobolectricTestRunner.class)
public class Radio97568Test {
    private StationHost host;
    private Radio97568 station;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        host = new StationHost();
        host.startStreamServer();
        station = host.launch("Radio97568");
        list = (RecyclerView) station.findViewById(R.id.recycler);
        AudioService service = host.audioService();
        assertTrue(host.runUntil(() -> list.getChildCount() > 0 && service.isPlaying(), 10000));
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
        return dialog != null && dialog.isShowing() && dialog.findViewById(id) != null;
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoOfTheRecordingShowsItsTags() throws Exception {
        String uri = "http://localhost:8000/radio97568.mp3";
        ShadowMediaMetadataRetriever.addMetadata(toDataSource(uri, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged Artist");
        ShadowMediaMetadataRetriever.addMetadata(toDataSource(uri, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        trackInfo(1);
        assertTrue(host.runUntil(() -> showingDialog(R.id.artist_text), 10000));
        assertEquals("Radio 97568 recording", dialogText(R.id.title_text));
        assertEquals("Tagged Artist", dialogText(R.id.artist_text));
        assertEquals("2001", dialogText(R.id.year_text));
        assertNull(station.pendingMetadataTask);
    }

    @Test
    public void trackInfoOfAnUnreachableStreamShowsTheErrorToastAndIsNotAskedAgain() throws Exception {
        host.stopStreamServer();
        // Held so that no other test run starts a stream server on the port meanwhile.
        try (RandomAccessFile lockFile = new RandomAccessFile(
                new File(System.getProperty("java.io.tmpdir"), "unitedkingdomradio-8000.lock"), "rw");
                FileLock lock = lockFile.getChannel().lock()) {
            trackInfo(0);
            assertTrue(host.runUntil(() -> station.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()), 10000));
            assertFalse(showingDialog(R.id.title_text));

            // The failed address is remembered: the next request shows the item's own info at once.
            ShadowToast.reset();
            trackInfo(0);
            assertTrue(host.runUntil(() -> showingDialog(R.id.title_text), 2000));
            assertEquals("Radio 97568 live", dialogText(R.id.title_text));
            assertNull(ShadowToast.getTextOfLatestToast());
        }
    }
}
