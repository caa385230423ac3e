/*
 * Removes managed dialog 3 so it is rebuilt on its next show, then shows a long toast saying the
 * track info could not be fetched.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class Radio97586ToastTask implements Runnable {

    Radio97586ToastTask(Radio97586 Radio97586) {
        radio = Radio97586;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio97586 radio;
}
