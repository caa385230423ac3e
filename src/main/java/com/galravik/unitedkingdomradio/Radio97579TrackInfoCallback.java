/*
 * Once a track-info lookup reports back, copies the item's title and description and the result's
 * artist, album and year into the activity, then opens dialog 2. It first removes dialog 3 and
 * clears pendingTask and pendingTrackItem. It resets the scroll position and calls syncPlayerUi
 * before showDialog, so the dialog opens only after every field holds its new value.
 */
package com.galravik.unitedkingdomradio;

final class Radio97579TrackInfoCallback implements TrackInfoCallback {
    final Radio97579 outer;
    final AudioItem item;

    Radio97579TrackInfoCallback(Radio97579 radio, AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.pendingTask = null;
        this.outer.pendingTrackItem = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, but artist, album and year become empty strings,
        // never null.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.syncPlayerUi();
        this.outer.showDialog(2);
    }
}
