package com.galravik.unitedkingdomradio;

// Callback that removes dialog 3, copies title/artist/album/year from the
// returned TrackInfo and then shows the track info dialog (dialog 2).

final class Radio97570TrackInfoCallback implements TrackInfoCallback {

    final Radio97570 this$0;   // outer Activity reference
    final AudioItem val$item;  // the item whose track info was fetched

    Radio97570TrackInfoCallback(Radio97570 radio97570, AudioItem audioitem) {
        this$0 = radio97570;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never open together.
        this$0.removeDialog(3);
        // The lookup is over: nothing is pending any more.
        this$0.infoTask = null;
        this$0.gettingTrackItem = null;
        this$0.trackInfoTitle = val$item.title;

        // A null result sets the fields to empty strings, so artist, album and year from an
        // earlier track never show.
        if (trackinfo != null) {
            // Populate artist, album, and year from the resolved info
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            // Fill in blanks if no info was found
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }

        // Always cleared on this path, whatever the result.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;

        // A new dialog starts scrolled to the top.
        this$0.trackInfoScrollY = 0;
        // The flag is set before showDialog(2), so it is already true when the dialog is shown.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
