package com.galravik.unitedkingdomradio;

/**
 * Shows dialog 2 with only the item's title and description, blanking the other fields. Unlike
 * Radio97588$16, prepareTrackInfoDialog runs before the fields are filled.
 */
final class Radio97588$17 implements Runnable {
    final Radio97588 radio;
    final AudioItem item;

    Radio97588$17(Radio97588 radio, AudioItem item) {
        this.radio = radio;
 this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio97588.resetTrackInfo(radio);
        Radio97588.prepareTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio97588.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    
}
