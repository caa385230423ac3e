package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class UnableToGetInfoToast implements Runnable
{

	final Radio97595 this$0;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	UnableToGetInfoToast(Radio97595 radio)
	{
		this$0 = radio;
	}
}
