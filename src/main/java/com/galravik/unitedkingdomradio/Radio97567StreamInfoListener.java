package com.galravik.unitedkingdomradio;

final class Radio97567StreamInfoListener implements StreamInfoTask.ResolveListener {
    final Radio97567 radio;
    final AudioItem item;

    Radio97567StreamInfoListener(Radio97567 prev,AudioItem item) {
        this.radio = prev;
        this.item = item;
    }

    @Override
    public final void onResolved(TrackInfo2 trackinfo2) {
        radio.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int korder) {
        // Only results -3 and -1 store the failure text in lastBadHtml; other failures change
        // nothing.
        if (korder == -3 || korder == -1) {
        	radio.lastBadHtml = s;
        }
    }
}
