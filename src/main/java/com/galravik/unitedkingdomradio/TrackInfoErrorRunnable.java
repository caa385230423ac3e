package com.galravik.unitedkingdomradio;

import android.widget.Toast;

/**
 * This closes dialog 3 and shows a long toast instead of a track info dialog.
 */
final class TrackInfoErrorRunnable implements Runnable
{
  final Radio97547 radio;

  TrackInfoErrorRunnable(Radio97547 r) {
    super(); this.radio = r;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
