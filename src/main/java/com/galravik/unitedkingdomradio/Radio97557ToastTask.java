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
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	final Radio97557 outer;
}
