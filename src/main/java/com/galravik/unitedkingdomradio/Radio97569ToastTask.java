/*
 * Closes dialog 3 and tells the user, with a long toast, that the track info could not be fetched.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class Radio97569ToastTask
  implements Runnable
{
  final Radio97569 radio;

  Radio97569ToastTask(Radio97569 paramRadio97569)
  {
    this.radio = paramRadio97569;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
