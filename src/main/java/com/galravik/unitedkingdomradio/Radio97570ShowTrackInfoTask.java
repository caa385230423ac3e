package com.galravik.unitedkingdomradio;

// Runnable that removes dialog 3 and shows the track info dialog (dialog 2)
// with only the item's title and description; the other fields are blank.

final class Radio97570ShowTrackInfoTask implements Runnable {

    final Radio97570 radio;   // outer Activity reference
    final AudioItem item;  // the item whose info is shown

    Radio97570ShowTrackInfoTask(Radio97570 radio97570, AudioItem audioitem) {
        radio = radio97570;
        item = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // The lookup is over: nothing is pending any more.
        radio.infoTask = null;
        radio.gettingTrackItem = null;
        // Uses only the item's own title and description. The other fields are set to empty
        // strings, so values from an earlier track are not shown.
        radio.trackInfoTitle = item.title;

        // Blank out detailed fields
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        // A new dialog starts scrolled to the top.
        radio.trackInfoScrollY = 0;
        // The flag is set before showDialog(2), as in the resolved path.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
