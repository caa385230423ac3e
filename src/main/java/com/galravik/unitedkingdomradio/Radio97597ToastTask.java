/*
 * Removes dialog 3 from the given Radio97597 activity and then shows a long toast saying track
 * info could not be fetched.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class Radio97597ToastTask
    implements Runnable
{

    final Radio97597 radio;

    Radio97597ToastTask(Radio97597 radio1)
    {
        radio = radio1;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Shown after dialog 3 is removed.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
