package com.galravik.unitedkingdomradio;

final class TrackInfoDialogCallback implements com.galravik.unitedkingdomradio.TrackInfoCallback {

	final Radio97554 radio;
	final AudioItem item;
	
    TrackInfoDialogCallback( Radio97554 radio, AudioItem item )
    {
    	this.radio = radio;
    	this.item = item;
    }

  	@Override
	public final void onTrackInfo( TrackInfo trackInfo )
	{
  		// Dialog 3 is removed first. The fields are filled after the pending lookup is cleared,
  		// so dialog 2 opens with these values. A null trackInfo leaves
  		// artist, album and year empty.
  		radio.removeDialog( 3 );
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		if ( trackInfo != null )
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog( 2 );
	}

}
