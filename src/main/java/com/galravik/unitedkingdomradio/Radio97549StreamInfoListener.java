package com.galravik.unitedkingdomradio;

final class Radio97549StreamInfoListener implements StreamInfoTask.ResolveListener {
	
	final Radio97549 activity;
	final AudioItem file;

	Radio97549StreamInfoListener(Radio97549 r, AudioItem af) {
		activity = r;
		file = af;
	}

	@Override
	public final void onResolved(TrackInfo2 ti) {
		activity.showTrackInfo(file, ti);
	}

	@Override
	public final void onError(String url, int responseCode) {
		// Only these two codes store the url. Any other code leaves lastBadHtml unchanged.
		if (responseCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE || responseCode == StreamInfoTask.ERROR_REQUEST) {
			activity.lastBadHtml = url;
		}
	}
}
