/*
 * Closes dialog 3 and shows a long toast with the unable-to-get-track-info message.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class Radio97584ToastTask
    implements Runnable
{

    final Radio97584 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Dialog 3 is removed before the message appears.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio97584ToastTask(Radio97584 radio97584)
    {
        radio = radio97584;
    }
}
