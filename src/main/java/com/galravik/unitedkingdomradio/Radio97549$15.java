package com.galravik.unitedkingdomradio;

final class Radio97549$15 implements TrackInfoFetcher.Listener {
	
	final Radio97549 this$;
	final AudioItem file;

	Radio97549$15(Radio97549 r, AudioItem af) {
		this$ = r;
		file = af;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 ti) {
		this$.showTrackInfo(file, ti);
	}

	@Override
	public final void onResponse(String html, int responseCode) {
		// Only these two codes store the html. Any other code leaves lastBadHtml unchanged.
		if (responseCode == -3 || responseCode == -1) {
			this$.lastBadHtml = html;
		}
	}
}
