/*
 * Removes dialog 3 from the given Radio97598 activity, then shows a long track-info failure toast.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class Radio97598ToastTask implements Runnable {
    final Radio97598 radio;

    Radio97598ToastTask(Radio97598 radio97598) {

        this.radio = radio97598;
    }

    @Override
    public final void run() {
        // Radio97598StreamInfoListener.onError also calls run directly, on that caller's thread.
        radio.removeDialog(3);
        Toast.makeText
                (
                        radio,
                        R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG
                ).show();
    }
}
