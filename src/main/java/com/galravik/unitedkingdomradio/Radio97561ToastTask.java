/*
 * Runnable that removes dialog 3 from owner and shows the unable_to_get_track_info text as a long
 * toast.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class Radio97561ToastTask implements Runnable {
	final Radio97561 owner;
	
	Radio97561ToastTask(Radio97561 radio97561) {
		super();
		owner = radio97561;
	}
    
    @Override
    public final void run() {
    	owner.removeDialog(3);
    	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
}
