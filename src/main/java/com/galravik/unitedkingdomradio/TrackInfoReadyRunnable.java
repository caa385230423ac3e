package com.galravik.unitedkingdomradio;

/**
 * Shows only the item's title and description.
 */
final class TrackInfoReadyRunnable implements Runnable
{
	final Radio97565 activity;
	final AudioItem item;

    TrackInfoReadyRunnable(Radio97565 radio97565, AudioItem audioitem)
    {
		this.activity = radio97565;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // The lookup is over: nothing is pending any more.
        activity.infoTask = null;
        activity.trackInfoItem = null;
        // The other fields are blanked so values from an earlier lookup do not show. All are set
        // before showDialog.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // A new dialog starts scrolled to the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
