/*
 * Forwards one item's StreamInfoTask outcome to Radio97579. A resolved TrackInfo2 reaches
 * showTrackInfo together with the captured item, and an error can only change lastBadHtml.
 */
package com.galravik.unitedkingdomradio;

final class Radio97579StreamInfoListener implements StreamInfoTask.ResolveListener {
    final Radio97579 outer;
    final AudioItem item;

    Radio97579StreamInfoListener(Radio97579 radio, AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResolved(TrackInfo2 trackData) {
        // The result is paired with the item captured when the listener was built.
        this.outer.showTrackInfo(this.item, trackData);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 store the html in lastBadHtml; any other code leaves it unchanged.
        if (errorCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE || errorCode == StreamInfoTask.ERROR_REQUEST) {
            this.outer.lastBadHtml = html;
        }

    }
}
