/*
 * Callback that ends a track-info lookup on owner: dialog 3 is removed, trackInfoTask and
 * pendingTrackInfoItem cleared, the trackInfo fields filled from the item and the result, and
 * dialog 2 shown.
 */
package com.galravik.unitedkingdomradio;

final class Radio97560TrackInfoCallback
        implements TrackInfoCallback {

    final Radio97560 owner;
    final AudioItem item;

    Radio97560TrackInfoCallback(Radio97560 parentActivity, AudioItem audioItem) {
        owner = parentActivity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // Without a result, artist, album and year are blanked so values from a previous item
        // never show; title and description always come from the item.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The dialog opens at the top once every field has been set.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
