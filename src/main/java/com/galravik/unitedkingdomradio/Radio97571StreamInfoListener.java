package com.galravik.unitedkingdomradio;

/**
 * Passes a resolved stream to the activity's showTrackInfo. Error codes -3 and -1 keep the failing
 * URL in lastBadHtml, so it is not asked again; any failure ends the lookup with the error toast.
 */
final class Radio97571StreamInfoListener implements StreamInfoTask.ResolveListener {
    final Radio97571 radio;
    final AudioItem item;

    Radio97571StreamInfoListener(Radio97571 radio1, AudioItem audioitem) {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onResolved(TrackInfo2 trackinfo) {
        radio.showTrackInfo(item, trackinfo);
	}

    @Override
    public final void onError(String html, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
        }
        radio.pendingTask = null;
        radio.pendingTrackItem = null;
        new Radio97571ToastTask(radio).run();
    }
}
