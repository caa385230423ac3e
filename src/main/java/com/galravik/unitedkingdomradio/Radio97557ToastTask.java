/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class Radio97557ToastTask
	implements Runnable
{

	Radio97557ToastTask(Radio97557 radio97557)
	{
		outer = radio97557;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio97557 outer;
}
