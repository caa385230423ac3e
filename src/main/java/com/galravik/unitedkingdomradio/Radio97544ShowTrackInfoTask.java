/*
 * Runnable that clears the pending lookup and opens track-info dialog 2 with only the item's title
 * and description, leaving artist, album, year and Shoutcast blank.
 */
package com.galravik.unitedkingdomradio;

final class Radio97544ShowTrackInfoTask implements Runnable {

    final Radio97544 outer;
    final AudioItem item;

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingItem = null;
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        // The dialog's scroll position goes back to 0, so the new text opens at its top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // Shows dialog 2 with only the item's own title and description.
        outer.showDialog(2);
    }

    Radio97544ShowTrackInfoTask(final Radio97544 radio97544, AudioItem item2) {
        this.outer = radio97544;
        item = item2;
    }
}
