package com.galravik.unitedkingdomradio;

import android.content.Context;

/** The stations' player settings. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** Stations play their items as streams; no setting chooses another player. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
