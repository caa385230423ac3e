package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class Radio97551ToastTask implements Runnable {

	Radio97551ToastTask(Radio97551 radio) {
		super();
		owner = radio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	final Radio97551 owner;
}
