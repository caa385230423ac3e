package com.galravik.unitedkingdomradio;

final class Radio97555ShowTrackInfoTask
    implements Runnable
{

    Radio97555ShowTrackInfoTask(Radio97555 radio97555, AudioItem audioitem)
    {
        this$0 = radio97555;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        // Used when no track details are available: it shows only the item's title and HTML, with
        // the other fields blanked.
        this$0.removeDialog(Radio97555.DIALOG_GETTING_TRACK_INFO);
        this$0.pendingTask = null;
        this$0.pendingItem = null;
        // Unlike the details listener, updatePlaybackUi runs here before the fields are set.
        this$0.updatePlaybackUi();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(Radio97555.DIALOG_TRACK_INFO);
    }

    final Radio97555 this$0;
    final AudioItem val$item;
}
