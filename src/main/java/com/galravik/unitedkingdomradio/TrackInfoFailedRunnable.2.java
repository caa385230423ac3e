/*
 * Closes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

    final Radio97582 radio;

    TrackInfoFailedRunnable(Radio97582 _radio) {
        radio = _radio;
    }

    @Override
    public final void run() {
        // Close the waiting dialog
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
