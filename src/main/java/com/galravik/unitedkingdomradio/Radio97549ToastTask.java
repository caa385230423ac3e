package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class Radio97549ToastTask implements Runnable {
	
	final Radio97549 this$;
	Radio97549ToastTask(Radio97549 r) { this$ = r; }

	@Override
	public final void run() {
		// Dialog 3 is removed first so it does not stay open behind the failure toast.
		this$.removeDialog(3);
		Toast.makeText(this$, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
