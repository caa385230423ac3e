package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class Radio97594ToastTask implements Runnable {
    final Radio97594 this$0;

    Radio97594ToastTask(Radio97594 radio_97594) {
        this.this$0 = radio_97594;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
