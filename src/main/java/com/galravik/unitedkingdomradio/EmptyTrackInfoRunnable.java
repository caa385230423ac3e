/*
 * Runnable that closes dialog 3, clears the radio's pending lookup and opens dialog 2 showing only
 * the item's title and description, with artist, album, year and shoutcast left blank.
 */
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
        // The lookup is over: nothing is pending any more.
        radio.pendingTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Starting at scroll 0 keeps an offset left from an earlier track from carrying over.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
