package com.galravik.unitedkingdomradio;

final class Radio97555TrackInfoCallback implements TrackInfoCallback
{

    Radio97555TrackInfoCallback(Radio97555 radio97555, AudioItem audioitem)
    {
        this$0 = radio97555;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo details)
    {
        this$0.removeDialog(Radio97555.DIALOG_GETTING_TRACK_INFO);
        this$0.pendingTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        // When details is null, artist, album and year are blanked so values from an earlier track
        // are not shown.
        if (details != null)
        {
            this$0.trackInfoArtist = details.artist;
            this$0.trackInfoAlbum = details.album;
            this$0.trackInfoYear = details.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.updatePlaybackUi();
        // Dialog 2 is shown only after every trackInfo field and showingTrackInfo have been set.
        this$0.showDialog(Radio97555.DIALOG_TRACK_INFO);
    }

    final Radio97555 this$0;
    final AudioItem val$item;
}
