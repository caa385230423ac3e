package com.galravik.unitedkingdomradio;

// Callback that removes dialog 3, copies title/artist/album/year from the
// returned TrackInfo and then shows the track info dialog (dialog 2).

final class Radio97570TrackInfoCallback implements TrackInfoCallback {

    final Radio97570 radio;   // outer Activity reference
    final AudioItem item;  // the item whose track info was fetched

    Radio97570TrackInfoCallback(Radio97570 radio97570, AudioItem audioitem) {
        radio = radio97570;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never open together.
        radio.removeDialog(3);
        // The lookup is over: nothing is pending any more.
        radio.infoTask = null;
        radio.gettingTrackItem = null;
        radio.trackInfoTitle = item.title;

        // A null result sets the fields to empty strings, so artist, album and year from an
        // earlier track never show.
        if (trackinfo != null) {
            // Populate artist, album, and year from the resolved info
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            // Fill in blanks if no info was found
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        // Always cleared on this path, whatever the result.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        // A new dialog starts scrolled to the top.
        radio.trackInfoScrollY = 0;
        // The flag is set before showDialog(2), so it is already true when the dialog is shown.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
