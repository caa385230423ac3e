/*
 * Ends a failed track-info lookup for Radio97571: dialog 3 is taken down, then a long toast built
 * from a string resource is shown.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class Radio97571ToastTask
    implements Runnable {

    Radio97571ToastTask(Radio97571 radio1) {
        super();
        radio = radio1;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio97571 radio;
}
