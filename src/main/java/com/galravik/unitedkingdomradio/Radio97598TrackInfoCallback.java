/*
 * Handles the TrackInfo lookup result for one AudioItem on Radio97598. It clears the pending
 * request, sets the track fields from the item and the result, refreshes the now-playing UI, then
 * shows dialog 2.
 */
package com.galravik.unitedkingdomradio;

final class Radio97598TrackInfoCallback implements TrackInfoCallback {
    final Radio97598 radio;
    final AudioItem item;

    Radio97598TrackInfoCallback(
            Radio97598 radio97598,
            AudioItem item)
    {
        this.radio = radio97598;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingItem = null;
        // Title and description always come from the item, never from info.
        radio.trackTitle = item.title;
        if (info != null) {
            radio.trackArtist = info.artist;
            radio.trackAlbum = info.album;
            radio.trackYear = info.year;
        } else {
            // A null info blanks these three, so values from an earlier track cannot linger.
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        // The Shoutcast field is always cleared here, whatever info holds.
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.trackInfoScrollY = 0;
        // All track fields are assigned before showDialog(2) runs.
        radio.showingTrackInfo = true;
        // Unlike Radio97598ShowTrackInfoTask, the UI refresh runs after the fields are set.
        radio.updateNowPlayingUi();
        radio.showDialog(2);
    }
}
