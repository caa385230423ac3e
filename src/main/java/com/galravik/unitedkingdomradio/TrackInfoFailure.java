/*
 * On a Radio97589 it runs the same steps as TrackInfoDisplayRunnable: removes dialog 3, drops the
 * pending task and item, keeps only the item's title and description, resets the scroll and opens
 * dialog 2.
 */
package com.galravik.unitedkingdomradio;

final class TrackInfoFailure implements Runnable {
    final Radio97589 radio;
    final AudioItem item;

    TrackInfoFailure(final Radio97589 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.trackInfoShowing = true;
        radio.showDialog(2);
    }
}
