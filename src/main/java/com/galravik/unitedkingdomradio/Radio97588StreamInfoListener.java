/*
 * Links a stream-info lookup for one item to the activity. A resolved result goes to showTrackInfo
 * with that item, and only the ERROR_NOT_STATUS_PAGE and ERROR_REQUEST codes keep the error text
 * in lastBadHtml.
 */
package com.galravik.unitedkingdomradio;

final class Radio97588StreamInfoListener implements StreamInfoTask.ResolveListener {
    final Radio97588 radio;
    final AudioItem item;

    Radio97588StreamInfoListener(Radio97588 radio, AudioItem item) {
        this.radio = radio;
 this.item = item;
    }

    @Override
    public final void onResolved(TrackInfo2 trackResult) {
        radio.showTrackInfo(item, trackResult);
    }

    @Override
    public final void onError(String html, int result) {
        if (result == StreamInfoTask.ERROR_NOT_STATUS_PAGE || result == StreamInfoTask.ERROR_REQUEST) {
            radio.lastBadHtml = html;
        }
    }

    
}
