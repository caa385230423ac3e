/*
 * Runnable that ends a Radio97574 lookup with only the item's title and description, writing to
 * the activity's trackTitle-style fields and then opening dialog 2.
 */
package com.galravik.unitedkingdomradio;

final class Radio97574ShowTrackInfoTask implements Runnable {
    final Radio97574 radio;
    final AudioItem item;

    Radio97574ShowTrackInfoTask(Radio97574 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Task and item are nulled so no lookup stays marked as pending once the info is shown.
        radio.infoTask = null;
        radio.pendingItem = null;
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
