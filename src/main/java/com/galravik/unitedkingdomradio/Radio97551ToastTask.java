/*
 * Runnable for a failed track lookup. It removes dialog 3, then shows a long toast.
 */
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
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio97551 owner;
}
