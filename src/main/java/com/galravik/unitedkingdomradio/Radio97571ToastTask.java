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
        // Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio97571 radio;
}
