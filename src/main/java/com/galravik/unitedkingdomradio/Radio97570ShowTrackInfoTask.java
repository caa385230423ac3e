package com.galravik.unitedkingdomradio;

// Runnable that removes dialog 3 and shows the track info dialog (dialog 2)
// with only the item's title and description; the other fields are blank.

final class Radio97570ShowTrackInfoTask implements Runnable {

    final Radio97570 this$0;   // outer Activity reference
    final AudioItem val$item;  // the item whose info is shown

    Radio97570ShowTrackInfoTask(Radio97570 radio97570, AudioItem audioitem) {
        this$0 = radio97570;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // The lookup is over: nothing is pending any more.
        this$0.infoTask = null;
        this$0.gettingTrackItem = null;
        // Uses only the item's own title and description. The other fields are set to empty
        // strings, so values from an earlier track are not shown.
        this$0.trackInfoTitle = val$item.title;

        // Blank out detailed fields
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;

        // A new dialog starts scrolled to the top.
        this$0.trackInfoScrollY = 0;
        // The flag is set before showDialog(2), as in the resolved path.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
