/*
 * Applies a track-info lookup result for one item. It removes dialog 3 and clears currentInfoTask
 * and pendingItem. It sets the track fields from the item and the result, with empty strings for a
 * null result, then resets the scroll position and shows dialog 2.
 */
package com.galravik.unitedkingdomradio;

final class Radio97596TrackInfoCallback implements TrackInfoCallback {
    final Radio97596 radio;
    final AudioItem item;

    Radio97596TrackInfoCallback(Radio97596 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.currentInfoTask = null;
        this.radio.pendingItem = null;
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.trackInfoShowing = true;
        // This runs after trackInfoShowing is set to true, so the playback UI update sees the info
        // view as showing.
        this.radio.updatePlaybackUi();
        this.radio.showDialog(2);
    }
}
