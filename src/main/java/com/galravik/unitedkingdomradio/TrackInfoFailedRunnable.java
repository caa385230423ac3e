package com.galravik.unitedkingdomradio;

import android.app.Activity;
import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast. The track-info fields are left unchanged.
 * Touches a dialog and a Toast, so it must run on the UI thread.
 */
final class TrackInfoFailedRunnable implements Runnable
{
	final Activity activity;

    TrackInfoFailedRunnable(Activity radio)
    {
		this.activity = radio;
    }

    @Override
    public final void run()
    {
        // Close the waiting dialog
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
