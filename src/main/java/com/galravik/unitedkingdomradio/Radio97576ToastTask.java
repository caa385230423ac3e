/*
 * Runnable that closes dialog 3 on Radio97576 and then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class Radio97576ToastTask implements Runnable {

	final Radio97576 radio;
	
    Radio97576ToastTask(Radio97576 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
}
