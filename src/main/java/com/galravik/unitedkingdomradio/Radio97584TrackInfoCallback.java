package com.galravik.unitedkingdomradio;

final class Radio97584TrackInfoCallback
    implements TrackInfoCallback
{

    final Radio97584 this$0;
    final AudioItem val$item;

    /**
     * Artist, album and year are cleared when trackinfo is null, and the comment is always
     * cleared. Every info field is set before the scroll position is reset, and dialog 3 is removed
     * before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.uri;
        this$0.scrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Radio97584TrackInfoCallback(Radio97584 radio97584, AudioItem item)
    {
        this$0 = radio97584;
        val$item = item;
    }
}
