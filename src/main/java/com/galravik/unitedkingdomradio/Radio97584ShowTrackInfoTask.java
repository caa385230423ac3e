package com.galravik.unitedkingdomradio;

final class Radio97584ShowTrackInfoTask
    implements Runnable
{

    final Radio97584 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.uri;
        this$0.scrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Radio97584ShowTrackInfoTask(Radio97584 radio97584, AudioItem item)
    {
        this$0 = radio97584;
        val$item = item;
    }
}
