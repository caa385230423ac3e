package com.galravik.unitedkingdomradio;

/**
 * Removes dialog 3, fills the track-info fields and shows dialog 2.
 */
final class Radio97596$16 implements TrackInfoCallback {
    final Radio97596 radio;
    final AudioItem val$item;

    Radio97596$16(Radio97596 radio, AudioItem item) {
        this.radio = radio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio97596.access$5200(this.radio);
        this.radio.trackInfoTitle = this.val$item.c;
        // A null trackInfo blanks artist, album and year, so values from a previous item never
        // remain.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.c;
            this.radio.trackInfoAlbum = trackInfo.d;
            this.radio.trackInfoYear = trackInfo.e;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.val$item.d;
        Radio97596.access$5000(this.radio);
        this.radio.trackInfoShowing = true;
        Radio97596.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
