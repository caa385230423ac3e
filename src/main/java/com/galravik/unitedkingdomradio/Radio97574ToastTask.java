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
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
