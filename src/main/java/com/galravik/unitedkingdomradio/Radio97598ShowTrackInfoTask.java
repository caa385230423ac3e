/*
 * Ends a track-info request for one AudioItem without fetched details. It clears the pending
 * request on Radio97598, fills the track fields from the item alone and shows dialog 2.
 */
package com.galravik.unitedkingdomradio;

final class Radio97598ShowTrackInfoTask implements Runnable {
    final Radio97598 radio;
    final AudioItem item;

    Radio97598ShowTrackInfoTask(
            Radio97598 radio97598,
            AudioItem item)
    {
        this.radio = radio97598;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingItem = null;
        // Runs after the pending request is cleared but before the track fields are filled.
        radio.updateNowPlayingUi();
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
