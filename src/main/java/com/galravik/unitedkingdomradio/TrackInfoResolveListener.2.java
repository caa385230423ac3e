/*
 * Passes resolved stream info on to the radio's showTrackInfo. On errors with result -3 or -1 it
 * records the failing URL.
 */
package com.galravik.unitedkingdomradio;

final class TrackInfoResolveListener implements StreamInfoTask.ResolveListener {

	final Radio97559	radio;
	final AudioItem	item;

	TrackInfoResolveListener(Radio97559 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResolved(TrackInfo2 info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int result) {
		if (-3 == result || -1 == result) {
			radio.lastBadUrl = url;
		}
	}

}
