package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class Radio97555ToastTask
    implements Runnable
{

    Radio97555ToastTask(Radio97555 radio97555)
    {
        this$0 = radio97555;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(Radio97555.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio97555 this$0;
}
