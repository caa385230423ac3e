/*
 * Listener for a StreamInfoTask resolve: a resolved result goes with the item to
 * Radio97572.showTrackInfo, while on error the HTML is kept in lastBadHtml only for statuses -3
 * and -1, and other statuses are ignored.
 */
package com.galravik.unitedkingdomradio;

final class TrackResolveListener implements StreamInfoTask.ResolveListener {

    private final Radio97572 radio;
    private final AudioItem item;

    TrackResolveListener(Radio97572 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(TrackResult r) {
        Radio97572.showTrackInfo(radio, item, r);
    }

    @Override
    public final void onError(String html, int errorStatus) {
        if (errorStatus == -3 ||
                errorStatus == -1) {
            radio.lastBadHtml = html;
        }
    }
}
