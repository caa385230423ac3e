/*
 * Opens the track-info dialog for an item when no looked-up result is used. It removes dialog 3,
 * clears trackInfoTask and trackInfoItem, refreshes the playback UI, sets the title and
 * description, blanks the other fields and then shows dialog 2.
 */
package com.galravik.unitedkingdomradio;

/**
 * Shows the same track-info dialog as Radio97586TrackInfoCallback when no TrackInfo is available.
 */
final class Radio97586ShowTrackInfoTask implements Runnable {

    Radio97586ShowTrackInfoTask(Radio97586 Radio97586, AudioItem anAudioItem) {
        radio = Radio97586;
        item = anAudioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        // This runs before any track field or showingTrackInfo changes, so updatePlaybackUi still
        // sees the previous values.
        radio.updatePlaybackUi();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio97586 radio;
    final AudioItem item;
}
