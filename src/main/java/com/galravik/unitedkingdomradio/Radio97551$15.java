package com.galravik.unitedkingdomradio;

final class Radio97551$15 implements TrackResolver.ResolveListener {

	Radio97551$15(Radio97551 radio, AudioItem audioItem) {
		super();
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onResolved(TrackInfo2 trackInfo) {
		Radio97551.access$3100(owner, item, trackInfo);
	}

	@Override
	public final void onStatus(String html, int statusCode) {
		if (statusCode == -3 || statusCode == -1) {
			// Only codes -3 and -1 store the HTML. Other codes leave lastFailedHtml unchanged.
			owner.lastFailedHtml = html;
		}
	}

	final Radio97551 owner;
	final AudioItem item;
}
