package com.galravik.unitedkingdomradio;

import android.app.Activity;
import android.widget.Toast;

/**
 * This closes dialog 3 and shows a long toast instead of a track info dialog.
 * It is run when the track info could not be fetched; it touches a dialog and a Toast, so it must run on the UI
 * thread. The track info fields are left as they were.
 */
class TrackInfoErrorRunnable implements Runnable
{
  final Activity radio;

  TrackInfoErrorRunnable(Activity r) {
    super(); this.radio = r;
  }

  @Override
  public final void run()
  {
    // 3: track info progress dialog
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
