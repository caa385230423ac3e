/*
 * Listener given to a StreamInfoTask for one audio item: a resolved TrackInfo2 goes to
 * radio.showTrackInfo together with that item, while an error only stores its message.
 */
package com.galravik.unitedkingdomradio;

final class Radio97543StreamInfoListener implements StreamInfoTask.ResolveListener {
    final Radio97543 radio;
    final AudioItem item;

    Radio97543StreamInfoListener(
            final Radio97543 radio,
            final AudioItem item) {

        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(final TrackInfo2 result) {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String lastError, final int status) {
        // Only these two statuses update lastErrorHtml; any other status leaves an earlier message
        // in place.
        if (status == StreamInfoTask.ERROR_NOT_STATUS_PAGE ||
                status == StreamInfoTask.ERROR_REQUEST) {

            radio.lastErrorHtml = lastError;
        }
    }
}
