package com.galravik.unitedkingdomradio;

/**
 * Shows the tags of an asset or a file in the track-info dialog; a null result shows only the item's own title
 * and description.
 */
final class Radio97542TrackInfoCallback implements TrackInfoCallback {

    final Radio97542 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo newTrackInfo) {
        // Dialog 3 is removed and the lookup cleared before the fields are filled.
        outer.removeDialog(3);
        outer.pendingMetadataTask = null;
        outer.pendingContextItem = null;
        outer.trackInfoTitle = item.title;
        if (newTrackInfo != null) {
            outer.trackInfoArtist = newTrackInfo.artist;
            outer.trackInfoAlbum = newTrackInfo.album;
            outer.trackInfoYear = newTrackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // Fields are filled before showDialog(2), so the dialog opens with the new values.
        outer.showDialog(2);
    }

    Radio97542TrackInfoCallback(final Radio97542 radio97542, AudioItem item2) {
        this.outer = radio97542;
        item = item2;
    }
}
