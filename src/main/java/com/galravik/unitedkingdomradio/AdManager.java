package com.galravik.unitedkingdomradio;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * A plain stand-in for the ad service: this build has no ads SDK, so nothing is loaded and the ad area
 * stays empty.
 */
public final class AdManager {
    private AdManager() {
    }

    /** Would load a banner into the station's ad area (which may be null). */
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    /** Would refresh the banner when a station comes back to the front. */
    public static void refresh() {
    }
}
