/*
 * Closes the track info progress dialog and shows a long toast saying track info could not be
 * fetched.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Radio97559	radio;

	TrackInfoErrorRunnable(Radio97559 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// 3: track info progress dialog
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
