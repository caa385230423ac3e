/*
 * Forwards a resolved result for one item to showTrackInfo. On error, only codes -3 and -1 keep
 * the error text in lastBadHtml; other errors are dropped.
 */
package com.galravik.unitedkingdomradio;

final class TrackInfoResolveListener implements TrackResolver.ResolveListener
{
	final Radio97565 activity;
	final AudioItem item;

    TrackInfoResolveListener(Radio97565 radio97565, AudioItem audioitem)
    {
		this.activity = radio97565;
        item = audioitem;
    }

    @Override
    public final void onResolved(TrackResult result)
    {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String errorText, int errorCode)
    {
        if(errorCode == -3 || errorCode == -1)
            activity.lastBadHtml = errorText;
    }
}
