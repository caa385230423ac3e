/*
 * Applies a fetched track-info result for one item to the activity. It removes dialog 3 and clears
 * detailTask and pendingItem. It copies the item's title and description and the result's artist,
 * album and year, resets the scroll position, sets showingTrackInfo and then shows dialog 2.
 */
package com.galravik.unitedkingdomradio;

final class Radio97593TrackInfoCallback implements TrackInfoCallback
{
    final Radio97593 activity;

    final AudioItem item;

    Radio97593TrackInfoCallback(Radio97593 radio97593, AudioItem audioItem)
    {
        this.activity = radio97593;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.activity.removeDialog(3);
        this.activity.detailTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens dialog 2, with empty artist, album and year strings instead of
        // nulls.
        if (trackInfo != null)
        {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Every trackInfo field must be set before dialog 2 reads them.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
