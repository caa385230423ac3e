package com.galravik.unitedkingdomradio;

final class Radio97594ShowTrackInfoTask implements Runnable {
    final Radio97594 this$0;
    final AudioItem val$item;

    Radio97594ShowTrackInfoTask(Radio97594 radio_97594, AudioItem audioItem) {
        this.this$0 = radio_97594;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoLoadTask = null;
        this.this$0.pendingTrackItem = null;
        // Unlike the fetched path, the scroll position is reset right after clearing. It comes
        // before the fields are set and before showingTrackInfo is true.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updatePlaybackUi();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
