/*
 * Closes dialog 3, drops the pending info request, refreshes now-playing, then opens dialog 2
 * filled only from the item's own title and description, with every looked-up field left blank.
 */
package com.galravik.unitedkingdomradio;

final class ClearTrackInfoRunnable implements Runnable {
    final Radio97590 radio;
    final AudioItem item;

    ClearTrackInfoRunnable(Radio97590 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.pendingInfoItem = null;
        radio.updateNowPlaying();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Scroll position is reset, so the dialog always opens at the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
