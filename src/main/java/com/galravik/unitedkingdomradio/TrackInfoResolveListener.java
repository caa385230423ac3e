/*
 * Passes a resolved TrackInfo2 to owner.showTrackInfo with the item. On error it stores resultText
 * in owner.lastBadHtml only for codes -3 and -1, and ignores the rest.
 */
package com.galravik.unitedkingdomradio;

final class TrackInfoResolveListener implements StreamInfoTask.ResolveListener {
	final Radio97548	owner;
	final AudioItem			item;
	
	TrackInfoResolveListener(Radio97548 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override final public void onResolved(TrackInfo2 trackInfo)	{
owner.showTrackInfo(item, trackInfo);
	}

	@Override final public void onError(String resultText, int resultCode) {
		switch(resultCode) {
			// Both codes share one branch; every other code changes nothing.
			case -3 :
			case -1 :
				owner.lastBadHtml = resultText;
			default :
		}
	}

}
