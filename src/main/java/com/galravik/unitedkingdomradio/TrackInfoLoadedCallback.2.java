/*
 * Receives the result of a track-info lookup for one AudioItem, copies it into Radio97565's fields
 * and opens dialog 2. Title and description always come from the item, and shoutcast is blanked.
 * Artist, album and year come from the result, or are empty strings when it is null.
 */
package com.galravik.unitedkingdomradio;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Radio97565 activity;
	final AudioItem item;

    TrackInfoLoadedCallback(Radio97565 radio97565, AudioItem audioitem)
    {
		this.activity = radio97565;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.dismissLoadingState();
        activity.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfo();
        activity.showingTrackInfo = true;
        activity.updatePlaybackUi();
        activity.showDialog(2);
    }
}
