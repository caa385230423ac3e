/*
 * Completes a track-info lookup for one AudioItem. It clears infoTask and trackInfoItem, copies
 * the result and the item's text into the activity, and opens dialog 2.
 */
package com.galravik.unitedkingdomradio;

/**
 * Fills the track info fields from the item and the lookup result, then shows dialog 2 after
 * removing dialog 3.
 */
final class Radio97588TrackInfoCallback implements TrackInfoCallback {
    final Radio97588 radio;
    final AudioItem item;

    Radio97588TrackInfoCallback(Radio97588 radio, AudioItem item) {
        this.radio = radio;
 this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            // With a null trackInfo these become empty strings, so dialog 2 shows only the title
            // and description.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The scroll starts at zero for each newly shown result.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    
}
