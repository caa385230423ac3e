/*
 * Removes dialog 3 from the given Radio97594 activity, then shows a long toast saying track info
 * could not be fetched.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class Radio97594ToastTask implements Runnable {
    final Radio97594 radio;

    Radio97594ToastTask(Radio97594 radio_97594) {
        this.radio = radio_97594;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
