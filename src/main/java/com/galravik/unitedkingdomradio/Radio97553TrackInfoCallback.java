/*
 * Callback that closes a track-info lookup on activity: it removes dialog 3, clears pendingTask
 * and pendingItem, fills the trackInfo fields from the item and the lookup result, resets the
 * scroll position and shows dialog 2.
 */
package com.galravik.unitedkingdomradio;

final class Radio97553TrackInfoCallback implements TrackInfoCallback {
    final Radio97553 activity;
    final AudioItem item;

    Radio97553TrackInfoCallback(final Radio97553 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo tag) {
        final Radio97553 activity = this.activity;
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        // A null tag blanks artist, album and year instead of leaving an earlier item's values;
        // the Shoutcast text is cleared either way.
        if (tag != null) {
            activity.trackInfoArtist = tag.artist;
            activity.trackInfoAlbum = tag.album;
            activity.trackInfoYear = tag.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
