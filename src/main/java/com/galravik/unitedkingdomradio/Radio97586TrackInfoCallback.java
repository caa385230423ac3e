/*
 * Applies a track-info lookup result for one item. It removes dialog 3 and clears trackInfoTask
 * and trackInfoItem. It copies the title and description from the item and the artist, album and
 * year from the result, then resets the scroll position and shows dialog 2.
 */
package com.galravik.unitedkingdomradio;

final class Radio97586TrackInfoCallback implements TrackInfoCallback {

    Radio97586TrackInfoCallback(Radio97586 Radio97586, AudioItem anAudioItem) {
        radio = Radio97586;
        item = anAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // A null result leaves the dialog with empty artist, album and year strings instead of
        // nulls.
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // updatePlaybackUi runs after showingTrackInfo is true, so it sees the info view as
        // showing.
        radio.updatePlaybackUi();
        radio.showDialog(2);
    }

    final Radio97586 radio;
    final AudioItem item;
}
