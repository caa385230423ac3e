package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class TrackInfoFailureToast implements Runnable {
    final Radio97589 radio;

    TrackInfoFailureToast(final Radio97589 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Dialog 3 is removed first so that it does not stay open behind the toast.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
