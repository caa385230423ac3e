package com.galravik.unitedkingdomradio;

/**
 * Hands a live stream's status for the item to the activity. A failed lookup records the stream's address for
 * errors -1 and -3, so it is not asked again, and ends the lookup with the error toast.
 */
final class Radio97542StreamInfoListener implements StreamInfoTask.ResolveListener {

    final Radio97542 outer;
    final AudioItem item;

    @Override
    public final void onResolved(TrackInfo2 result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        if (errorCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE || errorCode == StreamInfoTask.ERROR_REQUEST) {
            outer.lastBadHtml = url;
        }
        outer.pendingMetadataTask = null;
        outer.pendingContextItem = null;
        new Radio97542ToastTask(outer).run();
    }

    Radio97542StreamInfoListener(final Radio97542 radio97542, AudioItem item2) {
        this.outer = radio97542;
        item = item2;
    }
}
