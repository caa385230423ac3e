package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class Radio97573ToastTask
    implements Runnable
{

    final Radio97573 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Dialog 3 is closed first, as in the other track-info callbacks.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio97573ToastTask(Radio97573 radio97573)
    {
        super();
        radio = radio97573;
    }
}
