/*
 * Opens dialog 2 for an item without a looked-up result. It removes dialog 3, clears trackInfoTask
 * and pendingTrackInfoItem, and sets only the title and description.
 */
package com.galravik.unitedkingdomradio;

final class Radio97591ShowTrackInfoTask implements Runnable {
    final Radio97591 radio;
    final AudioItem item;

    Radio97591ShowTrackInfoTask(Radio97591 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.pendingTrackInfoItem = null;

        this.radio.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are set to empty strings rather than left holding the
        // previous track's values.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;

        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
