package com.galravik.unitedkingdomradio;

import android.widget.Toast;

// Runnable that removes dialog 3 and shows an "unable to get track info" toast.

final class Radio97570ToastTask implements Runnable {

    final Radio97570 radio; // outer Activity reference

    Radio97570ToastTask(Radio97570 radio97570) {
        radio = radio97570;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast is shown.
        radio.removeDialog(3);
        // Show a toast to inform the user
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
