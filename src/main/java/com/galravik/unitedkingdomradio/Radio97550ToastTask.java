/*
 * Closes dialog 3 on the Radio97550 activity and shows the unable-to-get-track-info message as a
 * long toast.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class Radio97550ToastTask implements java.lang.Runnable {

	final Radio97550 radio;

	Radio97550ToastTask(Radio97550 radio1) {
		radio = radio1;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
