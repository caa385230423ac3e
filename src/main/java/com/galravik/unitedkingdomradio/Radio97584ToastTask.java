package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class Radio97584ToastTask
    implements Runnable
{

    final Radio97584 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is removed before the message appears.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio97584ToastTask(Radio97584 radio97584)
    {
        this$0 = radio97584;
    }
}
