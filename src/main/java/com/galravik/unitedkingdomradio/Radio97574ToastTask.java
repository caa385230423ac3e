/*
 * Handles a failed track-info lookup: dialog 3 goes away, then a long toast with a string resource
 * appears.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class Radio97574ToastTask implements Runnable {
    final Radio97574 radio;

    Radio97574ToastTask(Radio97574 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
