/*
 * Runs after a failed track-info lookup for the owning Radio97564: it removes dialog 3 and shows a
 * long toast saying the track info could not be got.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

/**
 * Runnable to post back error to the UI.
 */

final class TrackInfoErrorRunnable implements Runnable
{
    final Radio97564 owner;

    TrackInfoErrorRunnable (Radio97564 theAudioItem)
    {
        this.owner = theAudioItem;
    }

    @Override
    public final void run()
    {
    	this.owner.removeDialog(3);
        Toast.makeText(this.owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
	}
}
