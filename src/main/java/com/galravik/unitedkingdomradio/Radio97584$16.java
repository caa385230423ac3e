package com.galravik.unitedkingdomradio;

final class Radio97584$16
    implements TrackInfoCallback
{

    final Radio97584 this$0;
    final AudioItem val$item;

    /**
     * Artist, album and year are cleared when trackinfo is null, and the comment is always
     * cleared. Every info field is set before showTrackInfo, and dialog 3 is removed before dialog
     * 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.hideSpinner();
        this$0.infoTitle = val$item.title;
        if (trackinfo != null) {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoUrl = val$item.url;
        this$0.showTrackInfo();
        this$0.trackInfoVisible = true;
        this$0.setRecentlyPlayedAudioItem();
        this$0.showDialog(2);
    }

    Radio97584$16(Radio97584 radio97584, AudioItem item)
    {
        this$0 = radio97584;
        val$item = item;
    }
}
