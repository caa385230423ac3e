/*
 * Runnable that closes the activity's DIALOG_GETTING_TRACK_INFO dialog and shows a long toast with
 * the unable_to_get_track_info string.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class Radio97575ToastTask implements Runnable
	{
		final Radio97575 radio;

		@Override
		public final void
		run()
		{
			radio.removeDialog(Radio97575.DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		Radio97575ToastTask(Radio97575 paramRadio)
		{
			radio = paramRadio;
		}
	}
