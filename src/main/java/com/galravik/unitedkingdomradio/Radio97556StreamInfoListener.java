/*
 * Listener for a StreamInfoTask on one item: onResolved passes the result with the item to
 * radio.showTrackInfo, and onError keeps the text only for two error codes.
 */
package com.galravik.unitedkingdomradio;

final class Radio97556StreamInfoListener implements StreamInfoTask.ResolveListener {
    @Override
    public final void onResolved(TrackInfo2 trackInfo2) {
        radio.showTrackInfo(item, trackInfo2);
    }

    @Override
    public final void onError(String s, int i) {
        // Keep the response text for these error codes
        if (i == StreamInfoTask.ERROR_NOT_STATUS_PAGE || i == StreamInfoTask.ERROR_REQUEST)
            radio.lastBadHtml = s;
    }

    final Radio97556 radio;
    final AudioItem item;


    Radio97556StreamInfoListener(Radio97556 radio, AudioItem audioitem) {
        this.radio = radio;
        item = audioitem;
    }
}
