/*
 * Bridges a stream-info lookup for one item back to the activity. A resolved result is passed to
 * showTrackInfo together with the item, and an error may record its text in lastBadHtml.
 */
package com.galravik.unitedkingdomradio;

final class Radio97585StreamInfoListener implements StreamInfoTask.ResolveListener {
	final Radio97585 radio;
	final AudioItem item;
	
	Radio97585StreamInfoListener(Radio97585 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onResolved(TrackInfo2 trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public void onError(String html, int itemPosition) {
		// Remember the HTML text for error codes -3 and -1.
		if (itemPosition == StreamInfoTask.ERROR_NOT_STATUS_PAGE || itemPosition == StreamInfoTask.ERROR_REQUEST) {
			// Any other error code returns without changing the activity.
			radio.lastBadHtml = html;
		}
	}
}
