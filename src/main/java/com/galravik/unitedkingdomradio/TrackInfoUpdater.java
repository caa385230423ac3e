/*
 * Receives fetched track info and clears the owner's pending lookup. It then copies the item's
 * title and description plus the info's artist, album and year into the owner's fields, and opens
 * dialog 2.
 */
package com.galravik.unitedkingdomradio;

final class TrackInfoUpdater
implements TrackInfoCallback {
    final Radio97581 owner;
    final AudioItem item;

    TrackInfoUpdater(Radio97581 radio, AudioItem audioItem) {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    final public void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        // Nulling the task and pending item marks the lookup as finished on the owner.
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackItem = null;
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
