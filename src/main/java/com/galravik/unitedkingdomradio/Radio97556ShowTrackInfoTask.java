/*
 * Runnable that ends a lookup without metadata on radio: dialog 3 is removed, trackTask and
 * trackItem cleared, the playback UI updated, and dialog 2 shown with only the item's title and
 * description.
 */
package com.galravik.unitedkingdomradio;

final class Radio97556ShowTrackInfoTask implements Runnable {
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackTask = null;
        radio.trackItem = null;
        radio.updatePlaybackUi();
        radio.trackInfoTitle = item.title;
        // The remaining fields are blanked so no earlier values remain.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final AudioItem item;
    final Radio97556 radio;


    Radio97556ShowTrackInfoTask(Radio97556 radio, AudioItem audioitem) {
        this.radio = radio;
        item = audioitem;
    }
}
