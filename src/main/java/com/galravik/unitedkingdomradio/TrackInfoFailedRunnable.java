package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
	final Radio97565 activity;

    TrackInfoFailedRunnable(Radio97565 radio97565)
    {
		this.activity = radio97565;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
