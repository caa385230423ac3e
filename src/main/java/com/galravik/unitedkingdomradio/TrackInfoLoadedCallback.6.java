/*
 * Handles a finished track lookup: it clears the pending request, fills artist, album and year
 * from the result (blank when the result is null), adds the item's own title and description, then
 * refreshes now-playing and opens dialog 2.
 */
package com.galravik.unitedkingdomradio;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio97590 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio97590 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.pendingInfoItem = null;
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path, even when lookup data arrived.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // now-playing is refreshed only after the fields are filled, and dialog 2 is opened last.
        radio.updateNowPlaying();
        radio.showDialog(2);
    }
}
