/*
 * Passes a stream lookup result, with the item it was created for, to the owner's track-info
 * display, and records the failing URL for some error codes.
 */
package com.galravik.unitedkingdomradio;

final class TrackLookupListener
implements StreamInfoTask.ResolveListener {
    final Radio97581 owner;
    final AudioItem item;

    TrackLookupListener(Radio97581 radio, AudioItem audioItem) {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    final public void onResolved(TrackInfo2 result) {
        // The stored item goes along with the result so the owner knows which track the info
        // belongs to.
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    final public void onError(String url, int code) {
        // Only codes -3 and -1 keep url as lastBadHtml; every other code is dropped.
        if (code == StreamInfoTask.ERROR_NOT_STATUS_PAGE || code == StreamInfoTask.ERROR_REQUEST) {
            this.owner.lastBadHtml = url;
        }
    }
}
