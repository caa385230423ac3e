/*
 * Passes a stream-info lookup outcome for one item back to the activity. On success, showTrackInfo
 * receives the item and the result.
 */
package com.galravik.unitedkingdomradio;

final class Radio97587StreamInfoListener implements StreamInfoTask.ResolveListener {
	final Radio97587 radio;
        final AudioItem item;

        Radio97587StreamInfoListener(Radio97587 radio, AudioItem audioitem) {
            this.radio = radio;
            item = audioitem;
        }

        @Override
        public final void onResolved(TrackInfo2 trackinfo2) {
            radio.showTrackInfo(item, trackinfo2);
        }

        @Override
        public final void onError(String html, int errorCode) {
            // Only ERROR_NOT_STATUS_PAGE and ERROR_REQUEST store the text in lastBadHtml; any
            // other code changes nothing.
            if (errorCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE || errorCode == StreamInfoTask.ERROR_REQUEST)
                radio.lastBadHtml = html;
        }
}
