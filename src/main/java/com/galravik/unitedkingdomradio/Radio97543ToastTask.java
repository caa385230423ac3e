/*
 * A Runnable that removes dialog 3 on the radio activity, then shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class Radio97543ToastTask implements Runnable {
    final Radio97543 radio;

    Radio97543ToastTask(final Radio97543 radio) { this.radio = radio; }

    @Override
    public final void run() {
        radio.removeDialog(3);

        Toast
                .makeText(
                        radio,
                        R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG)
                .show();
    }
}
