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
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    
}
