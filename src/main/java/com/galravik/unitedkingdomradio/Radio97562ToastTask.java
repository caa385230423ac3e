package com.galravik.unitedkingdomradio;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast; no track info fields are changed.
 */
final class Radio97562ToastTask implements Runnable {
    final Radio97562 radio; // reference to containing object

    Radio97562ToastTask(Radio97562 radio) {
        this.radio = radio;
    } // end constructor

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    } // end run
} // end Radio97562ToastTask for track info runnable class
