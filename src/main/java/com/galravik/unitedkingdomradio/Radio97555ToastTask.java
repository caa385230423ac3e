/*
 * Runnable for a failed lookup. It removes the DIALOG_GETTING_TRACK_INFO dialog and shows a long
 * toast, and it does not open DIALOG_TRACK_INFO.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class Radio97555ToastTask
    implements Runnable
{

    Radio97555ToastTask(Radio97555 radio97555)
    {
        owner = radio97555;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Radio97555.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio97555 owner;
}
