/*
 * Listener for one item's stream-info lookup. onResolved passes that item and the result to the
 * activity's showTrackInfo, while onError returns early for most codes and otherwise stores the
 * html.
 */
package com.galravik.unitedkingdomradio;

final class Radio97553StreamInfoListener implements StreamInfoTask.ResolveListener {
    final Radio97553 activity;
    final AudioItem item;

    Radio97553StreamInfoListener(final Radio97553 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResolved(final TrackInfo2 result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(final String html, final int errorCode) {
        // Only error codes -3 and -1 store the returned HTML on the activity; other codes are
        // ignored.
        if (errorCode != StreamInfoTask.ERROR_NOT_STATUS_PAGE && errorCode != StreamInfoTask.ERROR_REQUEST) {
            // The early return leaves the previous lastBadHtml in place.
            return;
        }
        this.activity.lastBadHtml = html;
    }
}
