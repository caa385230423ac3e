/*
 * Ends a track-info request for one AudioItem when no details were fetched. It clears the pending
 * request on Radio97596, refreshes the playback UI, fills the track-info fields from the item
 * alone and shows dialog 2.
 */
package com.galravik.unitedkingdomradio;

/**
 * Same result as the null-trackInfo path in Radio97596TrackInfoCallback, except updatePlaybackUi runs before the
 * fields are set rather than after.
 */
final class Radio97596ShowTrackInfoTask implements Runnable {
    final Radio97596 radio;
    final AudioItem item;

    Radio97596ShowTrackInfoTask(Radio97596 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.currentInfoTask = null;
        this.radio.pendingItem = null;
        this.radio.updatePlaybackUi();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // Reset so dialog 2 starts at the top for the new item.
        this.radio.trackInfoScrollY = 0;
        this.radio.trackInfoShowing = true;
        this.radio.showDialog(2);
    }
}
