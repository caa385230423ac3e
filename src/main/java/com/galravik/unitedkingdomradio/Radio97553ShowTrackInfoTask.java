/*
 * Runnable that ends a track lookup without tag data. It closes dialog 3 and clears pendingTask
 * and pendingItem. It loads the item's title and description into the activity's trackInfo fields
 * with artist, album, year and Shoutcast blank, then opens dialog 2.
 */
package com.galravik.unitedkingdomradio;

final class Radio97553ShowTrackInfoTask implements Runnable {
    final Radio97553 activity;
    final AudioItem item;

    Radio97553ShowTrackInfoTask(final Radio97553 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same outcome as a lookup with no tag.
        final Radio97553 activity = this.activity;
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
