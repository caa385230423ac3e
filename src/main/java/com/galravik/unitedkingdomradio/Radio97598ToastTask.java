package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class Radio97598ToastTask implements Runnable {
    final Radio97598 this$0;

    Radio97598ToastTask(Radio97598 radio97598) {

        this.this$0 = radio97598;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText
                (
                        this$0,
                        R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG
                ).show();
    }
}
