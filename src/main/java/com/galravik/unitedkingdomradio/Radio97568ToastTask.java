/*
 * Failure path of a track info lookup: the stream info listener's onError runs it directly, after
 * clearing the pending lookup.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class Radio97568ToastTask implements Runnable
{

    final Radio97568 radio;

    /**
     * Dismisses dialog 3 and shows a long toast.
     */
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // The text comes from a string resource, so it follows the device's locale.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio97568ToastTask(Radio97568 radio97568)
    {
        radio = radio97568;
    }
}
