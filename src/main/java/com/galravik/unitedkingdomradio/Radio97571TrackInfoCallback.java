/*
 * Callback that ends a Radio97571 track lookup by clearing its pending task and item, copying
 * title and description from the item and artist, album and year from the result, then swapping
 * dialog 3 for dialog 2.
 */
package com.galravik.unitedkingdomradio;

final class Radio97571TrackInfoCallback implements TrackInfoCallback {

    Radio97571TrackInfoCallback(Radio97571 radio1, AudioItem audioitem) {
        super();
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        // The lookup is over: nothing is pending any more.
        radio.pendingTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        // A null result is not an error here: the three fields become empty strings and dialog 2
        // still opens.
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is emptied whichever branch ran.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio97571 radio;
    final AudioItem item;
}
