package com.galravik.unitedkingdomradio;

final class Radio97584$17
    implements Runnable
{

    final Radio97584 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.hideSpinner();
        this$0.setRecentlyPlayedAudioItem();
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoUrl = val$item.url;
        this$0.showTrackInfo();
        this$0.trackInfoVisible = true;
        this$0.showDialog(2);
    }

    Radio97584$17(Radio97584 radio97584, AudioItem item)
    {
        this$0 = radio97584;
        val$item = item;
    }
}
