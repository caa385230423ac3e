package com.galravik.unitedkingdomradio;

final class Radio97571ShowTrackInfoTask implements Runnable {

    Radio97571ShowTrackInfoTask(Radio97571 radio1, AudioItem audioitem) {
        super();
        radio = radio1;
        item = audioitem;
    }

    /**
     * Like Radio97571TrackInfoCallback without looked-up info: only title and description come from the item,
     * and all other fields are cleared.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        // The lookup is over: nothing is pending any more.
        radio.pendingTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // A new dialog starts scrolled to the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio97571 radio;
    final AudioItem item;
}
