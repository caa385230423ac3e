package com.galravik.unitedkingdomradio;

import android.widget.Toast;

/**
 * This is run when the track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
	
	final Radio97563 owner;
	
	TrackInfoErrorRunnable(Radio97563 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// A long toast tells the user, after dialog 3 is removed, that the track info could not be
		// fetched.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
