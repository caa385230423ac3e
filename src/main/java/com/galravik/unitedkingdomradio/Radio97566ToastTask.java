/*
 * Runnable that reports a failed track lookup on Radio97566 without changing any of its track-info
 * fields or pending-lookup state.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class Radio97566ToastTask implements Runnable
{
	final Radio97566 radio;
	
	Radio97566ToastTask(final Radio97566 radioIn)
	{
		radio = radioIn;
	}

	@Override
	public final void run()
	{
		// Removes dialog 3, then shows the could-not-get-track-info toast.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
	}
}
