package com.galravik.unitedkingdomradio;

/**
 * Passes a resolved stream to Radio97571.access$3100. Error codes -3 and -1 keep the returned HTML
 * in lastBadHtml, and other codes are ignored.
 */
final class Radio97571$15 implements StreamInfoTask.ResolveListener {
    final Radio97571 radio;
    final AudioItem item;

    Radio97571$15(Radio97571 radio1, AudioItem audioitem) {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onResolved(TrackInfo2 trackinfo) {
        Radio97571.access$3100(radio, item, trackinfo);
	}

    @Override
    public final void onError(String html, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
        }
    }
}
