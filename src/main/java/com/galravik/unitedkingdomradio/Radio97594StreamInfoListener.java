/*
 * Routes a stream-info lookup result for one AudioItem to the activity. onResolved calls
 * showTrackInfo with that item, and onError stores the HTML in lastBadHtml only for two error
 * codes.
 */
package com.galravik.unitedkingdomradio;

final class Radio97594StreamInfoListener implements StreamInfoTask.ResolveListener {
    final Radio97594 radio;
    final AudioItem item;

    Radio97594StreamInfoListener(Radio97594 radio_97594, AudioItem audioItem) {
        this.radio = radio_97594;
        this.item = audioItem;
    }

    @Override
    public final void onResolved(TrackInfo2 trackInfo2) {
        // Pairs the result with the item captured at construction.
        this.radio.showTrackInfo(this.item, trackInfo2);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the returned html; every other error code is ignored.
        if (errorCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE || errorCode == StreamInfoTask.ERROR_REQUEST) {
            this.radio.lastBadHtml = html;
        }
    }
}
