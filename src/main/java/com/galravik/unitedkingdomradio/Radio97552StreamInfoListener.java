/*
 * Passes a resolved stream status to Radio97552.showTrackInfo; on error it may only record the
 * address.
 */
package com.galravik.unitedkingdomradio;

final class Radio97552StreamInfoListener implements StreamInfoTask.ResolveListener
{
	final Radio97552 owner;
	final AudioItem item;
				
	Radio97552StreamInfoListener(Radio97552 radio97552, AudioItem audioitem)
	{
		owner = radio97552;
		item = audioitem;
	}
						
	@Override
	public final void onResolved(TrackInfo2 trackResult)
	{
		owner.showTrackInfo(item, trackResult);
	}
						
	@Override
	public final void onError(String s, int i)
	{
		// Other codes leave lastBadUrl as it was; no other owner state changes.
		if (i == StreamInfoTask.ERROR_NOT_STATUS_PAGE || i == StreamInfoTask.ERROR_REQUEST)
			owner.lastBadUrl = s;
	}
}
