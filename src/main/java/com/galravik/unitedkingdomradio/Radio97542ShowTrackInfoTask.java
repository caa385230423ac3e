package com.galravik.unitedkingdomradio;

/** Posted when an asset cannot be opened: shows the track-info dialog with only the item's own title and description. */
final class Radio97542ShowTrackInfoTask implements Runnable {

    final Radio97542 outer;
    final AudioItem item;

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.pendingMetadataTask = null;
        outer.pendingContextItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Radio97542ShowTrackInfoTask(final Radio97542 radio97542, AudioItem item2) {
        this.outer = radio97542;
        item = item2;
    }
}
