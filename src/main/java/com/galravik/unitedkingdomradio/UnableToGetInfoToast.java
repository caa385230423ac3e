/*
 * Runnable that dismisses dialog 3 on the activity and shows a long toast saying track info could
 * not be obtained.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class UnableToGetInfoToast implements Runnable
{

	final Radio97595 radio;

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	UnableToGetInfoToast(Radio97595 radio)
	{
		this.radio = radio;
	}
}
