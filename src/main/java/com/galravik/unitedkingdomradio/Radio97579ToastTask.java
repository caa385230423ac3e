/*
 * Runnable for a failed track-info lookup on Radio97579: it drops dialog 3 and shows a long toast
 * built from a string resource.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class Radio97579ToastTask implements Runnable {
    final Radio97579 outer;

    Radio97579ToastTask(Radio97579 radio) {
        this.outer = radio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
