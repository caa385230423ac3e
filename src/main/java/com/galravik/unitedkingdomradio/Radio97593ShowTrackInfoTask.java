/*
 * Opens the track-info dialog for an item when no fetched details are used. It removes dialog 3
 * and clears detailTask and pendingItem. It sets the title and description, blanks artist, album,
 * year and shoutcast, resets the scroll position and then shows dialog 2.
 */
package com.galravik.unitedkingdomradio;

final class Radio97593ShowTrackInfoTask implements Runnable
{
    final Radio97593 activity;

    final AudioItem item;

    Radio97593ShowTrackInfoTask(Radio97593 radio97593, AudioItem audioItem)
    {
        this.activity = radio97593;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
        // Removing dialog 3 discards it, so the next showDialog(3) builds it again.
        this.activity.removeDialog(3);
        this.activity.detailTask = null;
        this.activity.pendingItem = null;
        // These fields must be set before dialog 2 reads them.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
