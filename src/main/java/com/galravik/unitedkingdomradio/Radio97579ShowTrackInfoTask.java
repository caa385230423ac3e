package com.galravik.unitedkingdomradio;

final class Radio97579ShowTrackInfoTask implements Runnable {
    final Radio97579 outer;
    final AudioItem item;

    Radio97579ShowTrackInfoTask(Radio97579 radio, AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Sets the same fields as the null-trackInfo path in Radio97579TrackInfoCallback, but syncPlayerUi runs
        // before the fields are set rather than after.
        this.outer.removeDialog(3);
        this.outer.pendingTask = null;
        this.outer.pendingTrackItem = null;
        this.outer.syncPlayerUi();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
