/*
 * Handles a track-info lookup result for one item. It removes dialog 3 and clears
 * trackInfoLoadTask and pendingTrackItem. It fills the title and description from the item and the
 * artist, album and year from the result, using empty strings when the result is null. It then
 * refreshes the playback UI and shows dialog 2.
 */
package com.galravik.unitedkingdomradio;

final class Radio97594TrackInfoCallback implements TrackInfoCallback {
    final Radio97594 radio;
    final AudioItem item;

    Radio97594TrackInfoCallback(Radio97594 radio_97594, AudioItem audioItem) {
        this.radio = radio_97594;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.trackInfoLoadTask = null;
        this.radio.pendingTrackItem = null;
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
        // updatePlaybackUi runs before showingTrackInfo becomes true and before the scroll
        // position is reset, so it still sees the old values of both.
        this.radio.updatePlaybackUi();
        // Set before the scroll position is reset.
        this.radio.showingTrackInfo = true;
        this.radio.trackInfoScrollY = 0;
        this.radio.showDialog(2);
    }
}
