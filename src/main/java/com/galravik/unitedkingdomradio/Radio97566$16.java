package com.galravik.unitedkingdomradio;

final class Radio97566$16 implements TrackInfoCallback
{
	final Radio97566 radio;

	final AudioItem item;
	
	Radio97566$16(final Radio97566 radioIn, final AudioItem itemIn)
	{
		radio = radioIn;

		item = itemIn;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo iTunesInfo) 
	{
		radio.removeDialog(3);

		radio.clearPendingLookup();
		radio.trackInfoTitle = item.title;
		// A null result still opens dialog 2, with artist, album and genre blank. Title and
		// description always come from the item.
		if (iTunesInfo != null)
		{
			radio.trackInfoArtist = iTunesInfo.artist;
			radio.trackInfoAlbum = iTunesInfo.album;
			radio.trackInfoGenre = iTunesInfo.genre;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoGenre = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfo();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
