/*
 * Listener for one item's StreamInfoTask resolve on Radio97580: a result goes to showTrackInfo
 * with the stored item, and onError can only change lastBadUrl.
 */
package com.galravik.unitedkingdomradio;

final class Radio97580StreamInfoListener implements StreamInfoTask.ResolveListener {
	final AudioItem item;
	
	Radio97580StreamInfoListener(final Radio97580 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}
	final Radio97580 radio;
	
	@Override
	public final void onResolved(TrackInfo2 info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String msg, int error) {
		// Only error codes -3 and -1 keep msg as lastBadUrl; other errors are ignored.
		if (error == StreamInfoTask.ERROR_NOT_STATUS_PAGE || error == StreamInfoTask.ERROR_REQUEST) {
			radio.lastBadUrl = msg;
		}
	}
	
}
