package com.galravik.unitedkingdomradio;

final class Radio97598TrackInfoCallback implements TrackInfoCallback {
    final Radio97598 this$0;
    final AudioItem val$item;

    Radio97598TrackInfoCallback(
            Radio97598 radio97598,
            AudioItem item)
    {
        this.this$0 = radio97598;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.pendingItem = null;
        this$0.trackTitle = val$item.title;
        if (info != null) {
            this$0.trackArtist = info.artist;
            this$0.trackAlbum = info.album;
            this$0.trackYear = info.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        // The Shoutcast field is always cleared here, whatever info holds.
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        // All track fields are assigned before showDialog(2) runs.
        this$0.showingTrackInfo = true;
        this$0.updateNowPlayingUi();
        this$0.showDialog(2);
    }
}
