/*
 * When run, it closes dialog 3, clears the owner's pending lookup task and item, fills the
 * track-info fields from the item's title and description with artist, album, year and Shoutcast
 * text empty, resets the scroll to 0 and opens dialog 2.
 */
package com.galravik.unitedkingdomradio;

/**
 * Same steps as TrackInfoUpdater without a lookup result: only title and description come from the
 * item.
 */
final class TrackInfoDisplayRunnable
implements Runnable {
    final Radio97581 owner;
    final AudioItem item;

    TrackInfoDisplayRunnable(Radio97581 radio, AudioItem audioItem) {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    final public void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
