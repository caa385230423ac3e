/*
 * Runnable that closes dialog 3 on Radio97577 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

  final class Radio97577ToastTask implements Runnable {
  
      final Radio97577 outer;
      
      Radio97577ToastTask(Radio97577 radio97577) {
      	outer = radio97577;
      }

      @Override
      public final void run() {
                  outer.removeDialog(3);
                  Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
    }
