package com.galravik.unitedkingdomradio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the current playlist's items. (Being written: the playback issue fills this in.)
 */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** Called by a PlaylistManager after a fresh load. */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /** Called by a PlaylistManager after an expansion, with the playlist as it was before. */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
