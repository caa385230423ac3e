/*
 * Runnable that removes dialog 3 from radio and shows the unable_to_get_track_info text as a long
 * toast.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class Radio97567ToastTask implements Runnable{

    final Radio97567 radio;

    Radio97567ToastTask(Radio97567 activity) {
        radio = activity;
    }

	@Override
	public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
