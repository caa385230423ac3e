/*
 * Forwards a stream-info lookup outcome for one item. Success calls the activity's showTrackInfo
 * with the item, and only the ERROR_NOT_STATUS_PAGE and ERROR_REQUEST codes keep the error text in
 * lastBadHtml.
 */
package com.galravik.unitedkingdomradio;

final class Radio97596StreamInfoListener implements StreamInfoTask.ResolveListener {
    final Radio97596 radio;
    final AudioItem item ;

    Radio97596StreamInfoListener(Radio97596 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(TrackInfo2 trackInfo) {
        this.radio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String url, int code) {
        if ((code == StreamInfoTask.ERROR_NOT_STATUS_PAGE) || (code == StreamInfoTask.ERROR_REQUEST)) {
            this.radio.lastBadHtml = url;
        }
    }
}
