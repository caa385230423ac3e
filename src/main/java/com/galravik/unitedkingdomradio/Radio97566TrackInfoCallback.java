package com.galravik.unitedkingdomradio;

final class Radio97566TrackInfoCallback implements TrackInfoCallback
{
	final Radio97566 radio;

	final AudioItem item;
	
	Radio97566TrackInfoCallback(final Radio97566 radioIn, final AudioItem itemIn)
	{
		radio = radioIn;

		item = itemIn;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo iTunesInfo) 
	{
		radio.removeDialog(3);

		// The lookup is over: nothing is pending any more.
		radio.infoTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		// A null result still opens dialog 2, with artist, album and year blank. Title and
		// description always come from the item.
		if (iTunesInfo != null)
		{
			radio.trackInfoArtist = iTunesInfo.artist;
			radio.trackInfoAlbum = iTunesInfo.album;
			radio.trackInfoYear = iTunesInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// A new dialog starts scrolled to the top.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
