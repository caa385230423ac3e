/*
 * Routes a stream-info lookup outcome for one item to the activity. Success calls showTrackInfo
 * with the item, and only the ERROR_NOT_STATUS_PAGE and ERROR_REQUEST codes save the error text in
 * lastBadHtml.
 */
package com.galravik.unitedkingdomradio;

final class Radio97591StreamInfoListener implements StreamInfoTask.ResolveListener {
    final Radio97591 radio;
    final AudioItem item;

    Radio97591StreamInfoListener(Radio97591 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResolved(TrackInfo2 data) {
        this.radio.showTrackInfo(this.item, data);
    }

    @Override
    public final void onError(String html, int error) {
        if((error == StreamInfoTask.ERROR_NOT_STATUS_PAGE) || (error == StreamInfoTask.ERROR_REQUEST)) {
            this.radio.lastBadHtml = html;
        }
    }
}
