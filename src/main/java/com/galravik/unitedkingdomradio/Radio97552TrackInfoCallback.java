/*
 * Callback that ends a track-info lookup for one item: it removes dialog 3, clears the owner's
 * infoTask and pendingItem, copies title and description from the item and artist, album and year
 * from the result, then shows dialog 2.
 */
package com.galravik.unitedkingdomradio;

final class Radio97552TrackInfoCallback implements TrackInfoCallback
{
	final Radio97552 owner;
	final AudioItem item;
				
	Radio97552TrackInfoCallback(Radio97552 radio97552, AudioItem audioitem)
	{
		owner = radio97552;
		item = audioitem;
	}
						
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
