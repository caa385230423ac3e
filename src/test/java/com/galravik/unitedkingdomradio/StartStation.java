/*
 * Launches one station activity through StationHost, lets it load and play, and prints its screen
 * as text. start runs the stream server, launches the station and steps the looper until the list
 * has rows and the audio service plays, or until the 10000 ms step budget is spent. It then steps
 * on a little more and prints. The finally block stops the server even when a step throws. screen
 * reads the title, each laid-out row, the now-playing line and a fixed set of controls from the
 * activity's views.
 */
package com.galravik.unitedkingdomradio;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): launches the station named by -Dstation as the manifest starts it, lets it
 * load its list and start playing, and prints what its screen shows.
 * Run with {@code mvn -q test -Dtest=StartStation -Dstation=Radio97542}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartStation {
    @Test
    public void start() throws Exception {
        // With no -Dstation property, Radio97542 is started.
        String station = System.getProperty("station", "Radio97542");
        StationHost host = new StationHost();
        host.startStreamServer();
        try {
            Activity activity = host.launch(station);
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            // The result is ignored: on timeout the screen is still printed, showing how far the
            // station got.
            host.runUntil(() -> list.getChildCount() > 0 && host.audioService().isPlaying(), 10000);
            // A condition that never holds runs 31 steps (waited 0 to 300 by 10), so late updates
            // such as the time reach the screen.
            host.runUntil(() -> false, 300);
            System.out.println(screen(activity));
        } finally {
            // Releases the port lock as well, so another process can run the server.
            host.stopStreamServer();
        }
    }

    /** The station's screen as text: title, rows (* = now playing), now-playing line, controls. */
    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        out.append(activity.getClass().getSimpleName()).append(": ")
                .append(((AppCompatActivity) activity).getSupportActionBar().getTitle()).append('\n');
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Only child views that are laid out are listed, not every item in the adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Both prefixes are four characters wide, so the titles line up.
            out.append(row.findViewById(R.id.row_now_playing).getVisibility() == View.VISIBLE ? "  * " : "    ")
                    .append(text(row, R.id.row_title)).append(" - ").append(text(row, R.id.row_description)).append('\n');
        }
        out.append("now playing: ").append(text(activity.getWindow().getDecorView(), R.id.track_title))
                .append(" [").append(text(activity.getWindow().getDecorView(), R.id.time_current)).append("]\n");
        out.append("controls:");
        for (int id : new int[] {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next, R.id.indicator_repeat}) {
            View control = activity.findViewById(id);
            out.append(' ').append(activity.getResources().getResourceEntryName(id)).append('=')
                    .append(control.getVisibility() == View.VISIBLE ? (control.isEnabled() ? "shown" : "disabled") : "hidden");
        }
        return out.toString();
    }

    private static CharSequence text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText();
    }
}
