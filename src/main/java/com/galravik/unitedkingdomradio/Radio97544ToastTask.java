/*
 * Runnable that ends a failed track-info lookup by closing dialog 3 and showing a long
 * unable_to_get_track_info toast.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class  Radio97544ToastTask implements Runnable {

  final Radio97544 outer;

  @Override
  public final void run() {
      outer.removeDialog(3);
      // Dialog 3 is closed first.
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  Radio97544ToastTask(final Radio97544 radio97544) {
      this.outer = radio97544;
  }
}
