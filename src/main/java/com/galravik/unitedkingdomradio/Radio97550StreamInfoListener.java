/*
 * Listener bound to one activity and one item. A resolved result goes to the activity's
 * showTrackInfo together with that item, and some errors keep their message on the activity.
 */
package com.galravik.unitedkingdomradio;

final class Radio97550StreamInfoListener implements com.galravik.unitedkingdomradio.StreamInfoTask.ResolveListener {

	final Radio97550 radio;
	final AudioItem item;

	Radio97550StreamInfoListener(Radio97550 radio1, AudioItem item1) {
		radio = radio1;
		item = item1;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public final void onResolved(TrackInfo2 result) {
		// The item passed on is the one stored at construction, not one taken from the result.
		radio.showTrackInfo(item, result);
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public final void onError(java.lang.String message, int statusCode) {
		// Only status codes -3 and -1 keep the message in lastBadHtml. Any other error is dropped.
		if (statusCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE || statusCode == StreamInfoTask.ERROR_REQUEST) {
			radio.lastBadHtml = message;
		}
	}
}
