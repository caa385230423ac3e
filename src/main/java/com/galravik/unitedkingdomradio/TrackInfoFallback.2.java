package com.galravik.unitedkingdomradio;

final class TrackInfoFallback implements Runnable {
    final Radio97589 radio;
    final AudioItem item;

    TrackInfoFallback(final Radio97589 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfoRequest();
        radio.updateTrackInfoViews();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoText();
        radio.trackInfoShowing = true;
        radio.showDialog(2);
    }
}
