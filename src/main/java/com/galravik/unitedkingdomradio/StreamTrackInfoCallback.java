/*
 * Connects a stream-info lookup to the radio activity: a resolved result is passed with the item
 * to showTrackInfo, and an error clears the pending lookup and shows the failure toast.
 */
package com.galravik.unitedkingdomradio;

final class StreamTrackInfoCallback implements StreamInfoTask.ResolveListener {
    final Radio97589 radio;
    final AudioItem item;

    StreamTrackInfoCallback(Radio97589 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(final TrackInfo2 tr) {
        radio.showTrackInfo(item, tr);
    }

    @Override
    public final void onError(String response, int code) {
        // Only these two error codes store the response in lastBadHtml; any other code leaves the
        // earlier value in place.
        if (code == StreamInfoTask.ERROR_NOT_STATUS_PAGE || code == StreamInfoTask.ERROR_REQUEST) {
            radio.lastBadHtml = response;
        }
        // The lookup ends with the error toast.
        radio.pendingTask = null;
        radio.pendingItem = null;
        new TrackInfoFailureToast(radio).run();
    }
}
