/*
 * Closes dialog 3 and shows a long toast using the unable-to-get-track-info string.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Radio97548	owner;
	
	TrackInfoErrorTask(Radio97548 owner) {
		this.owner = owner;
	}

	@Override final public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
