/*
 * Handles the display when the track-info lookup fails. It closes dialog 3 and shows a long toast
 * with the unable-to-get-track-info string.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class Radio97593ToastTask implements Runnable
{
    final Radio97593 activity;

    Radio97593ToastTask(Radio97593 radio97593)
    {
        this.activity = radio97593;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the failure toast is shown.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
