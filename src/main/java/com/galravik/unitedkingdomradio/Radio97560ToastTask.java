/*
 * Runnable that ends a failed track-info lookup: it removes owner's dialog 3, then shows a long
 * error toast.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class Radio97560ToastTask
        implements Runnable {

    final Radio97560 owner;

    Radio97560ToastTask(Radio97560 parentActivity) {
        owner = parentActivity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
