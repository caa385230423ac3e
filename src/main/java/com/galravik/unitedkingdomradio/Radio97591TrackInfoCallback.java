/*
 * Consumes a track-info lookup result for one item. It removes dialog 3 and clears trackInfoTask
 * and pendingTrackInfoItem. It then fills the title and description from the item and the artist,
 * album and year from the result, blanks the shoutcast field, resets the scroll position and shows
 * dialog 2.
 */
package com.galravik.unitedkingdomradio;

final class Radio97591TrackInfoCallback implements TrackInfoCallback {
    final Radio97591 radio;
    final AudioItem item;

    Radio97591TrackInfoCallback(Radio97591 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.pendingTrackInfoItem = null;

        this.radio.trackInfoTitle = this.item.title;

        // With a null result the three fields become empty strings, so the dialog still opens.
        if(info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }

        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;

        this.radio.showDialog(2);
    }
}
