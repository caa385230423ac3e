package com.galravik.unitedkingdomradio;

// Listener for the track info of an item; on error codes -3 and -1 the
// returned text is kept in the enclosing Activity.

final class Radio97570StreamInfoListener implements StreamInfoTask.ResolveListener {

    final Radio97570 radio;   // reference to the enclosing Activity
    final AudioItem item;  // the item whose track info is being resolved

    Radio97570StreamInfoListener(Radio97570 radio97570, AudioItem audioitem) {
        radio = radio97570;
        item = audioitem;
    }

    @Override
    public final void onResolved(TrackInfo2 trackinfo2) {
        radio.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the text in lastBadHtml. Other codes leave its earlier value
        // untouched.
        if (i == StreamInfoTask.ERROR_NOT_STATUS_PAGE || i == StreamInfoTask.ERROR_REQUEST)
            radio.lastBadHtml = s;
    }
}
