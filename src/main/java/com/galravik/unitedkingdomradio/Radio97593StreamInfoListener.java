/*
 * Receives the outcome of a stream-info lookup for one AudioItem. Success goes to the activity's
 * showTrackInfo with that item, and failure may record the returned HTML.
 */
package com.galravik.unitedkingdomradio;

final class Radio97593StreamInfoListener implements StreamInfoTask.ResolveListener
{
    final Radio97593 activity;

    final AudioItem item;

    Radio97593StreamInfoListener(Radio97593 radio97593, AudioItem audioItem)
    {
        this.activity = radio97593;
        this.item = audioItem;
    }

    @Override
    public final void onResolved(TrackInfo2 trackInfo2)
    {
        // The captured item is passed along with the result.
        this.activity.showTrackInfo(this.item, trackInfo2);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // HTML is kept in lastBadHtml only for error codes -3 and -1. Other codes are ignored.
        if (errorCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE || errorCode == StreamInfoTask.ERROR_REQUEST) 
            this.activity.lastBadHtml = html;
    }
}
