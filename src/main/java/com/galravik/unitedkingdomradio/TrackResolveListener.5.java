package com.galravik.unitedkingdomradio;

final class TrackResolveListener implements StreamInfoTask.Listener {
    final Radio97589 radio;
    final AudioItem item;

    TrackResolveListener(Radio97589 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackResult tr) {
        radio.handleTrackResult(item, tr);
    }

    @Override
    public final void onError(String response, int code) {
        // Only codes -3 and -1 keep the response text; any other error is dropped.
        if (code == -3 || code == -1) {
            radio.lastBadHtml = response;
        }
    }
}
