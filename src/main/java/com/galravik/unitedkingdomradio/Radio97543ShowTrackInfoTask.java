/*
 * A Runnable that fills the radio activity's track-info fields from the audio item alone, with
 * artist, album, year and shoutcast left as empty strings, then removes dialog 3 and shows dialog
 * 2.
 */
package com.galravik.unitedkingdomradio;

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
        // activeTask and pendingItem are cleared before the fields are set, in the same order
        // Radio97543TrackInfoCallback uses.
        radio.activeTask = null;
        radio.pendingItem = null;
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
