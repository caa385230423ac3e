/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info message,
 * using the radio as the context.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    private final Radio97572 radio;

    TrackInfoErrorRunnable(Radio97572 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
