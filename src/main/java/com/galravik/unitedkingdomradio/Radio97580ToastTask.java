/*
 * Removes managed dialog 3 so it is rebuilt on its next show, then shows a long toast saying the
 * track info could not be fetched.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class Radio97580ToastTask implements Runnable {
	Radio97580ToastTask(final Radio97580 radio) {
		super();
		this.radio = radio;
	}
	final Radio97580 radio;

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
