package com.galravik.unitedkingdomradio;

final class Radio97594TrackInfoCallback implements TrackInfoCallback {
    final Radio97594 this$0;
    final AudioItem val$item;

    Radio97594TrackInfoCallback(Radio97594 radio_97594, AudioItem audioItem) {
        this.this$0 = radio_97594;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled in, and dialog 2 is shown last.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoLoadTask = null;
        this.this$0.pendingTrackItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result leaves artist, album and year empty rather than null.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updatePlaybackUi();
        // Set before the scroll position is reset.
        this.this$0.showingTrackInfo = true;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showDialog(2);
    }
}
