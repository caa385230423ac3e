package com.galravik.unitedkingdomradio;

/**
 * Track lookup listener bound to one AudioItem. A result goes straight to showTrackInfo.
 */
final class Radio97561StreamInfoListener implements StreamInfoTask.ResolveListener {
	final Radio97561 owner;
	final AudioItem item;
	
	Radio97561StreamInfoListener(Radio97561 radio97561, AudioItem audioInfo) {
		super();
		owner = radio97561;
		item = audioInfo;
	}
    
    @Override
	public final void onResolved(TrackInfo2 trackResult) {
    	owner.showTrackInfo(item, trackResult);
    }
    
    @Override
    public final void onError(String resultText, int errorCode) {
    	// Only error codes -1 and -3 keep the failing URL in lastBadHtml. Every failure ends the
    	// lookup with the error toast.
    	if (errorCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE || errorCode == StreamInfoTask.ERROR_REQUEST)
			owner.lastBadHtml = resultText;
    	owner.trackInfoTask = null;
    	owner.pendingTrackInfoItem = null;
    	new Radio97561ToastTask(owner).run();
    }
    
}
