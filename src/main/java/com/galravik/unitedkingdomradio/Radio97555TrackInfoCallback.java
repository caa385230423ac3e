/*
 * Callback that completes a lookup with a TrackInfo result: it closes DIALOG_GETTING_TRACK_INFO,
 * clears the pending task and item, fills the trackInfo fields, refreshes the playback UI and
 * opens DIALOG_TRACK_INFO.
 */
package com.galravik.unitedkingdomradio;

final class Radio97555TrackInfoCallback implements TrackInfoCallback
{

    Radio97555TrackInfoCallback(Radio97555 radio97555, AudioItem audioitem)
    {
        owner = radio97555;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo details)
    {
        owner.removeDialog(Radio97555.DIALOG_GETTING_TRACK_INFO);
        owner.pendingTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year; title and description always come from the
        // item.
        if (details != null)
        {
            owner.trackInfoArtist = details.artist;
            owner.trackInfoAlbum = details.album;
            owner.trackInfoYear = details.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // updatePlaybackUi runs once every field is set, just before the dialog is shown.
        owner.updatePlaybackUi();
        owner.showDialog(Radio97555.DIALOG_TRACK_INFO);
    }

    final Radio97555 owner;
    final AudioItem item;
}
