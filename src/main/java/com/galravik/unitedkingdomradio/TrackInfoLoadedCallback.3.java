/*
 * Callback that, once a lookup returns, closes dialog 3, refills the radio's track info fields and
 * opens dialog 2. Title and description always come from the item, and shoutcast is always blank.
 */
package com.galravik.unitedkingdomradio;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    private final Radio97572 radio;
    private final AudioItem item;

    TrackInfoLoadedCallback(Radio97572 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio97572.resetTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        // A null result still opens the screen, with artist, album and year left as empty strings.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio97572.prepareTrackInfoView(radio);
        radio.showingTrackInfo = true;
        Radio97572.refreshTrackInfoView(radio);
        radio.showDialog(2);
    }
}
