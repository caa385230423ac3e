/*
 * Runs on the owner activity to dismiss its dialog 3 and show a toast saying track info could not
 * be fetched.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class TrackInfoErrorRunnable
implements Runnable {
    final Radio97581 owner;

    TrackInfoErrorRunnable(Radio97581 radio) {
        this.owner = radio;
    }

    @Override
    final public void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
