/*
 * Runs every test once per station: stations() reads the source manifest and yields the class name
 * of each activity that has both the MAIN action and the LAUNCHER category, which the runner
 * passes to the constructor. Each test gets a fresh StationHost whose stream server is started
 * before it and stopped after it. The tests check that a station lists rows and plays its first
 * entry, leaves another station's playlist playing, stays stopped when recreated after a stop, and
 * stays paused when launched again for its paused track.
 */
package com.galravik.unitedkingdomradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Every station the manifest lets the launcher start opens with its rows and plays its first entry. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AllStationsTest {
    /**
     * Namespace of the android: attributes; getAttributeNS finds android:name only under this URI
     * because the parser is namespace aware.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    @Parameters(name = "{0}")
    public static List<Object[]> stations() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // The path is relative to the working directory, so the tests must run from the module
        // folder.
        NodeList activities = factory.newDocumentBuilder().parse(new File("src/main/AndroidManifest.xml"))
                .getElementsByTagName("activity");
        List<Object[]> result = new ArrayList<>();
        for (int i = 0; i < activities.getLength(); i++) {
            Element activity = (Element) activities.item(i);
            // has() searches the whole activity element, so the action and the category may sit in
            // different intent filters.
            if (has(activity, "action", "android.intent.action.MAIN") && has(activity, "category", "android.intent.category.LAUNCHER")) {
                // A relative name such as ".Radio97577" loses its leading dot; a fully qualified
                // name is kept as written.
                result.add(new Object[] {activity.getAttributeNS(ANDROID, "name").replaceFirst("^\\.", "")});
            }
        }
        return result;
    }

    private static boolean has(Element activity, String tag, String name) {
        NodeList nodes = activity.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            if (name.equals(((Element) nodes.item(i)).getAttributeNS(ANDROID, "name"))) {
                return true;
            }
        }
        return false;
    }

    private final String station;
    private StationHost host;

    public AllStationsTest(String station) {
        this.station = station;
    }

    @Before
    public void setUp() throws Exception {
        host = new StationHost();
        host.startStreamServer();
    }

    @After
    public void tearDown() throws Exception {
        host.stopStreamServer();
    }

    @Test
    public void opensWithItsRowsAndPlaysItsFirstEntry() throws Exception {
        Activity activity = host.launch(station);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        AudioService service = host.audioService();

        assertTrue(station + " lists no rows or plays nothing",
                host.runUntil(() -> list.getChildCount() > 0 && service.isPlaying(), 10000));
        // Each station's playlist id is its activity's class name, and playback begins at index 0.
        assertEquals(activity.getClass().getName(), service.getPlaylist().id);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void opensWithoutTakingOverAnotherStationsPlayback() throws Exception {
        AudioService service = host.audioService();
        // A one-track playlist with its own id, so a take-over shows up as a different id.
        service.setPlaylist(new Playlist.PlaylistExpander("another station", "Another station").addTracks(
                new String[] {"http://localhost:8000/"}, new String[] {"Live"}, new String[] {""}, new String[] {"stream"}).build());
        host.app.startService(new Intent(AudioService.ACTION__PLAY, null, host.app, AudioService.class)
                .putExtra(AudioService.EXTRA__TRACK_INDEX, 0));
        assertTrue(host.runUntil(service::isPlaying, 10000));

        RecyclerView list = (RecyclerView) host.launch(station).findViewById(R.id.recycler);
        assertTrue(host.runUntil(() -> list.getChildCount() > 0, 10000));
        // The condition never holds, so this only lets the host run out its 500 limit, giving a
        // late play request the chance to act.
        host.runUntil(() -> false, 500);
        assertEquals(station + " took over the playback", "another station", service.getPlaylist().id);
        assertTrue(service.isPlaying());
    }

    @Test
    public void recreatedAfterAStopDoesNotPlayTheRequestedTrackAgain() throws Exception {
        // The 1 is the requested track; the wait below checks that index 1 plays.
        ActivityController<Activity> controller = host.launch(station, 1);
        AudioService service = host.audioService();
        assertTrue(host.runUntil(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 1, 10000));
        host.app.startService(new Intent(AudioService.ACTION__STOP, null, host.app, AudioService.class));
        assertTrue(host.runUntil(service::isStopped, 10000));

        // Recreating runs the activity again with the same intent, which still asks for track 1.
        controller.recreate();
        host.runUntil(() -> false, 500);
        assertTrue(station + " played the requested track again", service.isStopped());
    }

    @Test
    public void openedAgainForItsPausedTrackLeavesItPaused() throws Exception {
        host.launch(station, 1);
        AudioService service = host.audioService();
        assertTrue(host.runUntil(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 1, 10000));
        host.app.startService(new Intent(AudioService.ACTION__PAUSE, null, host.app, AudioService.class));
        assertTrue(host.runUntil(service::isPaused, 10000));

        // Same request as the first launch, for the track that is now paused.
        host.launch(station, 1);
        host.runUntil(() -> false, 500);
        assertTrue(station + " played its paused track again", service.isPaused());
    }
}
