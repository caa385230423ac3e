package com.galravik.unitedkingdomradio;

final class Radio97588$15 implements StreamInfoTask.Listener {
    final Radio97588 radio;
    final AudioItem item;

    Radio97588$15(Radio97588 radio, AudioItem item) {
        this.radio = radio;
 this.item = item;
    }

    @Override
    public final void onTrackResult(TrackResult trackResult) {
        Radio97588.showTrackInfo(radio, item, trackResult);
    }

    @Override
    public final void onStreamError(String html, int result) {
        // Result codes -3 and -1 keep the returned HTML in lastBadHtml; any other error code is
        // dropped.
        if (result == -3 || result == -1) {
            radio.lastBadHtml = html;
        }
    }

    
}
