/*
 * Callback that takes a TrackInfo lookup for one audio item, copies it into the radio activity's
 * track-info fields, resets the scroll position to 0, and swaps dialog 3 for dialog 2.
 */
package com.galravik.unitedkingdomradio;

final class Radio97543TrackInfoCallback implements TrackInfoCallback {
    final Radio97543 radio;
    final AudioItem item;

    Radio97543TrackInfoCallback(
            final Radio97543 radio,
            final AudioItem item) {

        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        radio.removeDialog(3);
        radio.activeTask = null;
        radio.pendingItem = null;

        radio.trackInfoTitle = item.title;

        // A null info sets artist, album and year to empty strings rather than null, as
        // Radio97543ShowTrackInfoTask does.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        // The shoutcast field is blank on both paths; only title and description come from the
        // item.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;

        radio.showDialog(2);
    }
}
