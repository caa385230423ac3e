/*
 * Removes managed dialog 3 so it is rebuilt on its next show, then shows a long toast saying the
 * track info could not be fetched.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class Radio97585ToastTask implements Runnable {
	final Radio97585 radio;
	
	Radio97585ToastTask(Radio97585 radio) {
		this.radio = radio;
	}
	@Override
	public void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
