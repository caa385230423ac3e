/*
 * Removes managed dialog 3 so it is rebuilt on its next show, then shows a long toast saying the
 * track info could not be fetched.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class Radio97583ToastTask implements Runnable {
   final Radio97583 radio;

   Radio97583ToastTask(Radio97583 radio97583) {
      this.radio = radio97583;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
