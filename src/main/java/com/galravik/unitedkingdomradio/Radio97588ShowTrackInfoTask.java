package com.galravik.unitedkingdomradio;

/**
 * Shows dialog 2 with only the item's title and description, blanking the other fields, as
 * Radio97588TrackInfoCallback does for a null result.
 */
final class Radio97588ShowTrackInfoTask implements Runnable {
    final Radio97588 radio;
    final AudioItem item;

    Radio97588ShowTrackInfoTask(Radio97588 radio, AudioItem item) {
        this.radio = radio;
 this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    
}
