/*
 * Removes dialog 3 from the given Radio97545 and shows a long toast saying that track info could
 * not be obtained.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class ToastTrackInfoFailure implements Runnable {
	final Radio97545 radio;

	ToastTrackInfoFailure(final Radio97545 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(
			radio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		).show();
	}
}
