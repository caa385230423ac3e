/*
 * Listener that passes a resolved stream result for one item to Radio97576.showTrackInfo.
 */
package com.galravik.unitedkingdomradio;

final class Radio97576StreamInfoListener implements StreamInfoTask.ResolveListener {
	
	final Radio97576 radio;
	final AudioItem item;
	
    Radio97576StreamInfoListener(Radio97576 radio, AudioItem item) {
        this.radio = radio;
		this.item = item;
    }
    
	@Override
	public final void onError(String raw, int flags) {
		// Only these two codes store the raw string in lastBadHtml; other codes are ignored.
		if (flags == StreamInfoTask.ERROR_NOT_STATUS_PAGE || flags == StreamInfoTask.ERROR_REQUEST) {
			radio.lastBadHtml = raw;
		}
	}
	
	@Override
	public final void onResolved(TrackInfo2 result) {
		radio.showTrackInfo(item, result);
	}
	
}
