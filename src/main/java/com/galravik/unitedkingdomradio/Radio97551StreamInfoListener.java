/*
 * Ties one item to a stream-info lookup. onResolved hands the result and that item to the owner's
 * showTrackInfoDialog, and onError may record the url on the owner.
 */
package com.galravik.unitedkingdomradio;

final class Radio97551StreamInfoListener implements StreamInfoTask.ResolveListener {

	Radio97551StreamInfoListener(Radio97551 radio, AudioItem audioItem) {
		super();
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onResolved(TrackInfo2 trackInfo) {
		owner.showTrackInfoDialog(item, trackInfo);
	}

	@Override
	public final void onError(String url, int statusCode) {
		if (statusCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE || statusCode == StreamInfoTask.ERROR_REQUEST) {
			// Only codes -3 and -1 store the url. Other codes leave lastFailedHtml unchanged.
			owner.lastFailedHtml = url;
		}
	}

	final Radio97551 owner;
	final AudioItem item;
}
