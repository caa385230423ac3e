/*
 * Runnable that ends a failed track lookup by discarding dialog 3 and showing a long toast, using
 * the owner activity as context.
 */
package com.galravik.unitedkingdomradio;

import android.widget.Toast;

final class Radio97552ToastTask implements Runnable
{
	final Radio97552 owner;

	Radio97552ToastTask(Radio97552 radio97552)
	{
		owner = radio97552;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
