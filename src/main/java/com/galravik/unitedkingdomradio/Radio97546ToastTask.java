/*
 * Closes dialog 3 on the Radio97546 activity, then shows the unable-to-get-track-info message as a
 * long toast.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class Radio97546ToastTask implements Runnable {
  final Radio97546 radio;

  Radio97546ToastTask(Radio97546 radio) {
    this.radio = radio;
  }

  @Override
  public void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
