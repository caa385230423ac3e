/*
 * Runnable that ends a lookup that produced no metadata: it closes DIALOG_GETTING_TRACK_INFO,
 * clears the pending task and item, and opens DIALOG_TRACK_INFO with only the item's title and
 * description.
 */
package com.galravik.unitedkingdomradio;

final class Radio97555ShowTrackInfoTask
    implements Runnable
{

    Radio97555ShowTrackInfoTask(Radio97555 radio97555, AudioItem audioitem)
    {
        owner = radio97555;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Radio97555.DIALOG_GETTING_TRACK_INFO);
        owner.pendingTask = null;
        owner.pendingItem = null;
        // Unlike the details listener, updatePlaybackUi runs here before the fields are set.
        owner.updatePlaybackUi();
        owner.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast text are blanked so nothing from an earlier item
        // shows.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Radio97555.DIALOG_TRACK_INFO);
    }

    final Radio97555 owner;
    final AudioItem item;
}
