package com.galravik.unitedkingdomradio;

// Listener for the track info of an item; on error codes -3 and -1 the
// returned text is kept in the enclosing Activity.

final class Radio97570StreamInfoListener implements StreamInfoTask.ResolveListener {

    final Radio97570 this$0;   // reference to the enclosing Activity
    final AudioItem val$item;  // the item whose track info is being resolved

    Radio97570StreamInfoListener(Radio97570 radio97570, AudioItem audioitem) {
        this$0 = radio97570;
        val$item = audioitem;
    }

    @Override
    public final void onResolved(TrackInfo2 trackinfo2) {
        this$0.showTrackInfo(val$item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the text in lastBadHtml. Other codes leave its earlier value
        // untouched.
        if (i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }
}
