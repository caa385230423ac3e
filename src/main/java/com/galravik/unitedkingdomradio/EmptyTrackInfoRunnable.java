package com.galravik.unitedkingdomradio;

final class EmptyTrackInfoRunnable implements Runnable {

    private final Radio97572 radio;
    private final AudioItem item;

    EmptyTrackInfoRunnable(Radio97572 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Display an empty TrackInfo screen
        radio.removeDialog(3);
        Radio97572.resetTrackInfo(radio);
        // Unlike TrackInfoLoadedCallback, the refresh runs before the fields are set and is not
        // repeated after prepareTrackInfoView.
        Radio97572.refreshTrackInfoView(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio97572.prepareTrackInfoView(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
