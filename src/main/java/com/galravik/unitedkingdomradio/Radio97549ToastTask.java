/*
 * Removes dialog 3 from the Radio97549 activity and then shows the unable-to-get-track-info string
 * as a long toast.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class Radio97549ToastTask implements Runnable {
	
	final Radio97549 activity;
	Radio97549ToastTask(Radio97549 r) { activity = r; }

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
