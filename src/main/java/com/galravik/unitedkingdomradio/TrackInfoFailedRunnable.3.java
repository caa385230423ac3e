/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, without touching
 * the pending-request fields.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Radio97590 radio;

    TrackInfoFailedRunnable(Radio97590 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
