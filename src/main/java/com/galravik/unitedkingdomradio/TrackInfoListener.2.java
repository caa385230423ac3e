/*
 * Passes resolved stream track info for one audio item to Radio97564.showStreamTrackInfo. On error
 * code -3 or -1 it keeps the returned HTML in the owner's lastBadHtml; it ignores other codes.
 */
package com.galravik.unitedkingdomradio;

/**
 * This class listens for resolved TrackInfo.
 */

final class TrackInfoListener implements StreamInfoTask.ResolveListener
{
    final Radio97564 owner;
    final AudioItem item;

    TrackInfoListener (Radio97564 radio97564, AudioItem audioItem)
    {
        this.owner = radio97564;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo)
    {
    	Radio97564.showStreamTrackInfo(this.owner, this.item, trackInfo);
    }

    @Override
    public final void onError(String html, int error)
    {
        switch (error)
        {
	        case -3:
	        case -1:
	        {
	            this.owner.lastBadHtml = html;
	            break;
	        }
        }
    }    	
}
