/*
 * Removes dialog 3 from the given Radio97596 activity, then shows a long toast saying track info
 * could not be fetched.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class Radio97596ToastTask implements Runnable {
    final Radio97596 radio;

    Radio97596ToastTask(Radio97596 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
