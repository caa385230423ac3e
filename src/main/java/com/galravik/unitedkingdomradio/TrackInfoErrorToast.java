/*
 * Removes dialog 3 from the given Radio97592 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
  TrackInfoErrorToast(Radio97592 radio) {
    this.radio = radio;
  }

  final Radio97592 radio;

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
