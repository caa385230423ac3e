/*
 * Callback that finishes a track-info lookup on radio: it removes dialog 3, clears trackTask and
 * trackItem, fills the trackInfo fields from the item and result, updates the playback UI, then
 * shows dialog 2.
 */
package com.galravik.unitedkingdomradio;

final class Radio97556TrackInfoCallback implements TrackInfoCallback {
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        radio.trackTask = null;
        radio.trackItem = null;
        radio.trackInfoTitle = item.title;
        // A null trackinfo still opens dialog 2, with artist, album and year blank rather than
        // stale.
        if(trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.updatePlaybackUi();
        radio.showDialog(2);
    }

    final AudioItem item;
    final Radio97556 radio;


    Radio97556TrackInfoCallback(Radio97556 radio, AudioItem audioitem) {
        this.radio = radio;
        item = audioitem;
    }
}
