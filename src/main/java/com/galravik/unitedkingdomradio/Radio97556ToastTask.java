/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info text as a long toast over
 * radio.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class Radio97556ToastTask implements Runnable {
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio97556 radio;

    Radio97556ToastTask(Radio97556 radio) {
        this.radio = radio;
    }
}
