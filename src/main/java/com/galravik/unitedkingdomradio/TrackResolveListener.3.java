package com.galravik.unitedkingdomradio;

/**
 * Receives a resolve callback and shows the track info popup.
 * Because the callback interface doesn't provide the AudioItem, we instantiate a different listener per item
 * and store the required reference.
 */
final class TrackResolveListener implements StreamInfoTask.ResolveListener {
	
	final Radio97563 owner;
	final AudioItem item;
	
	TrackResolveListener(Radio97563 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResolved(TrackResult trackResult) {
		// The item stored at construction pairs this result with the track it was requested for.
		owner.showTrackInfo(item, trackResult);
	}

	/**
	 * Remembers the URL for error codes -3 and -1; other errors are ignored.
	 */
	@Override
	public final void onError(String url, int error) {
		if (error == -3 || error == -1) {
			// Only the most recent failing URL is kept; later -3 or -1 errors overwrite it.
			owner.lastBadHtml = url;
		}
	}
}
