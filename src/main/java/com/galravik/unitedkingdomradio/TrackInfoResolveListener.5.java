/*
 * Passes a resolved stream lookup to showTrackInfo for the item and keeps failure HTML only for
 * certain reason codes.
 */
package com.galravik.unitedkingdomradio;

final class TrackInfoResolveListener implements StreamInfoTask.ResolveListener {
    final Radio97590 radio;
    final AudioItem item;

    TrackInfoResolveListener(Radio97590 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(TrackInfo2 result) {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int reason) {
        // remember the response only for these two failure codes
        if (reason == -3 || reason == -1) {
            // Any other code leaves the previously stored HTML as it was.
            radio.lastFailedHtml = html;
        }
    }
}
