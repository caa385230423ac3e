/*
 * Handles a failed track-info lookup for Radio97578: dialog 3 is removed and a long toast from a
 * string resource is shown.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

	final class Radio97578ToastTask implements Runnable 
	{

		final Radio97578 radio;

		Radio97578ToastTask(Radio97578 radio)
		{
			this.radio = radio;
		}

		@Override
		public final void run()
		{
			radio.removeDialog(3);
			// Dialog 3 is removed first.
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
