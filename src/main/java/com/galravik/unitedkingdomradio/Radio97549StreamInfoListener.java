package com.galravik.unitedkingdomradio;

final class Radio97549StreamInfoListener implements StreamInfoTask.ResolveListener {
	
	final Radio97549 this$;
	final AudioItem file;

	Radio97549StreamInfoListener(Radio97549 r, AudioItem af) {
		this$ = r;
		file = af;
	}

	@Override
	public final void onResolved(TrackInfo2 ti) {
		this$.showTrackInfo(file, ti);
	}

	@Override
	public final void onError(String url, int responseCode) {
		// Only these two codes store the url. Any other code leaves lastBadHtml unchanged.
		if (responseCode == -3 || responseCode == -1) {
			this$.lastBadHtml = url;
		}
	}
}
