/*
 * Drops dialog 3 and tells the user, with a long toast, that track info could not be fetched. It
 * holds only the activity reference.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class Radio97587ToastTask implements Runnable {
	final Radio97587 radio;

	Radio97587ToastTask(Radio97587 radio) {
            this.radio = radio;
    }

    @Override
    public final void run() {
            radio.removeDialog(3);
            // Dialog 3 is removed before the message is shown.
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
