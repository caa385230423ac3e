/*
 * Receives track info for a playlist item, closes dialog 3, clears the radio's pending lookup,
 * copies the item's title and description plus the found artist, album and year into the radio's
 * fields, and opens dialog 2.
 */
package com.galravik.unitedkingdomradio;

final class FileTrackInfoCallback implements TrackInfoCallback {
    final Radio97589 radio;
    final AudioItem item;

    FileTrackInfoCallback(final Radio97589 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // so that values from an earlier item are not shown.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Fields are set first so that dialog 2 reads the new values.
        radio.trackInfoScrollY = 0;
        radio.trackInfoShowing = true;
        radio.showDialog(2);
    }
}
