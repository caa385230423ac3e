package com.galravik.unitedkingdomradio;

/**
 * Callback that opens the track info for an item once its stream info is fetched.
 */
final class Radio97560StreamInfoListener
        implements StreamInfoTask.ResolveListener {

    final Radio97560 owner;
    final AudioItem item;

    Radio97560StreamInfoListener(Radio97560 parentActivity, AudioItem audioItem) {
        owner = parentActivity;
        item = audioItem;
    }

    @Override
    public final void onResolved(TrackInfo2 trackResult) {
        owner.showTrackInfo(item, trackResult);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // only error codes -3 and -1 are remembered
        if (errorCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE
                || errorCode == StreamInfoTask.ERROR_REQUEST) {
            // Other error codes are dropped and leave the previous value in place.
            owner.lastBadHtml = errorMessage;
        }
    }
}
