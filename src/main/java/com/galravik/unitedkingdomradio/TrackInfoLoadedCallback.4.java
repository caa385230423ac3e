/*
 * Callback that fills the radio's track info from the item's title and description plus the loaded
 * artist, album and year. It then refreshes the text, updates controls and shows dialog 2.
 */
package com.galravik.unitedkingdomradio;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final AudioItem item;
    final Radio97582 radio;

    TrackInfoLoadedCallback(Radio97582 _radio, AudioItem _item) {
        radio = _radio;
        item = _item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {

        // Close the waiting dialog
        radio.removeDialog(3);
        Radio97582.clearTrackInfo(radio);

        radio.trackInfoTitle = item.title;

        // A null result still opens the dialog, with artist, album and year blank.
        if(trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";

        radio.trackInfoDescription = item.description;
        Radio97582.refreshTrackInfoText(radio);

        radio.showingTrackInfo = true;
        Radio97582.updateControls(radio);

        // Show the track info dialog
        radio.showDialog(2);

    }

}
