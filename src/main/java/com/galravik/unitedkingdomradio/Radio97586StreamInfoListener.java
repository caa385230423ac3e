/*
 * Connects a stream-info lookup for one item to the activity. A resolved result goes to
 * showTrackInfo with the item, and only the ERROR_NOT_STATUS_PAGE and ERROR_REQUEST codes store
 * the error text in lastBadHtml.
 */
package com.galravik.unitedkingdomradio;

final class Radio97586StreamInfoListener implements StreamInfoTask.ResolveListener {

    Radio97586StreamInfoListener(Radio97586 Radio97586, AudioItem anAudioItem) {
        radio = Radio97586;
        item = anAudioItem;
    }

    @Override
    public final void onResolved(TrackInfo2 trackResult) {
        radio.showTrackInfo(item, trackResult);
    }

    @Override
    public final void onError(String url, int code) {
        if (code == StreamInfoTask.ERROR_NOT_STATUS_PAGE || code == StreamInfoTask.ERROR_REQUEST)
            radio.lastBadHtml = url;
    }

    final Radio97586 radio;
    final AudioItem item;
}
