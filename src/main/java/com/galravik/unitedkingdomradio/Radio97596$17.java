package com.galravik.unitedkingdomradio;

/**
 * Same result as the null-trackInfo path in Radio97596$16, except access$5400 runs before the
 * fields are set rather than after.
 */
final class Radio97596$17 implements Runnable {
    final Radio97596 radio;
    final AudioItem val$item;

    Radio97596$17(Radio97596 radio, AudioItem item) {
        this.radio = radio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio97596.access$5200(this.radio);
        Radio97596.access$5400(this.radio);
        this.radio.trackInfoTitle = this.val$item.c;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.val$item.d;
        Radio97596.access$5000(this.radio);
        this.radio.trackInfoShowing = true;
        this.radio.showDialog(2);
    }
}
