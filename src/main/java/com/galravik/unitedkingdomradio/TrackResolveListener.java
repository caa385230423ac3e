/*
 * Routes a stream lookup result for one audio item. A resolved TrackInfo2 goes to showTrackInfo. A
 * not-status-page or request error stores the raw metadata in lastBadHtml, and other error codes
 * are ignored.
 */
package com.galravik.unitedkingdomradio;

final class TrackResolveListener implements StreamInfoTask.ResolveListener {
	final Radio97545 radio;
	final AudioItem item;

	TrackResolveListener(final Radio97545 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResolved(final TrackInfo2 shout) {
		radio.showTrackInfo(item, shout);
	}

	@Override
	public final void onError(final String metadata, final int byteCount) {
		if (byteCount == StreamInfoTask.ERROR_NOT_STATUS_PAGE || byteCount == StreamInfoTask.ERROR_REQUEST) {
			radio.lastBadHtml = metadata;
		}
	}

}
