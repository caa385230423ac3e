package com.galravik.unitedkingdomradio;

final class Radio97579$17 implements Runnable {
    final Radio97579 outer;
    final AudioItem item;

    Radio97579$17(Radio97579 radio, AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Sets the same fields as the null-trackInfo path in Radio97579$16, but access$5400 runs
        // before the fields are set rather than after.
        this.outer.removeDialog(3);
        Radio97579.access$5200(this.outer);
        Radio97579.access$5400(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Radio97579.access$5000(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
