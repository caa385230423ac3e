/*
 * Runnable run when a track lookup fails. It discards dialog 3 on the radio activity and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class Radio97558ToastTask implements Runnable {
   final Radio97558 radio;

   Radio97558ToastTask(Radio97558 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      // Closes dialog 3 without opening the info dialog.
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
