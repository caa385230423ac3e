/*
 * Runnable for a failed track lookup that removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string, using the activity as context.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class Radio97553ToastTask implements Runnable {
    final Radio97553 activity;

    Radio97553ToastTask(final Radio97553 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Closes dialog 3 first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
