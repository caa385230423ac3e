/*
 * Removes dialog 3 and shows a long toast with the unable-to-get-track-info message. It keeps only
 * the activity it acts on.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class Radio97588ToastTask implements Runnable {
    final Radio97588 radio;

    Radio97588ToastTask(Radio97588 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    
}
