/*
 * Receives the outcome of a StreamInfoTask lookup for one AudioItem, and hands a resolved
 * TrackInfo2 to Radio97567.showTrackInfo together with that item.
 */
package com.galravik.unitedkingdomradio;

final class Radio97567StreamInfoListener implements StreamInfoTask.ResolveListener {
    final Radio97567 radio;
    final AudioItem item;

    Radio97567StreamInfoListener(Radio97567 activity,AudioItem item) {
        this.radio = activity;
        this.item = item;
    }

    @Override
    public final void onResolved(TrackInfo2 trackinfo2) {
        // The item fixed at construction, not the result, decides which entry the dialog shows.
        radio.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int code) {
        // Only results -3 and -1 store the failure text in lastBadHtml; other failures change
        // nothing.
        if (code == StreamInfoTask.ERROR_NOT_STATUS_PAGE || code == StreamInfoTask.ERROR_REQUEST) {
        	radio.lastBadHtml = s;
        }
    }
}
