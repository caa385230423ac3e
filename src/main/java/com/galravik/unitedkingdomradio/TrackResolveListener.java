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

	/**
	 * Only codes -1 and -3 store the url in lastBadHtml, so it is not asked again. The lookup then ends with the
	 * error toast.
	 */
	@Override
	public final void onError(final String url, final int code) {
		if (code == -3 || code == -1) {
			radio.lastBadHtml = url;
		}
		radio.pendingTask = null;
		radio.pendingItem = null;
		new ToastTrackInfoFailure(radio).run();
	}

}
