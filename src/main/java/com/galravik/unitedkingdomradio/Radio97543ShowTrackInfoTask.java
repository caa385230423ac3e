package com.galravik.unitedkingdomradio;

/**
 * Shows only the item's title and description. Unlike the callback, updateControls runs before the
 * fields and showingTrackInfo are set.
 */
final class Radio97543ShowTrackInfoTask implements Runnable {
    final Radio97543 radio;
    final AudioItem item;

    Radio97543ShowTrackInfoTask(
            final Radio97543 radio,
            final AudioItem item) {

        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.stopWaitingForTrackInfo();
        radio.updateControls();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.enableButtonsForStandby();
        radio.showingTrackInfo = true;

        radio.showDialog(2);
    }
}
