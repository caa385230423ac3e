/*
 * Closes dialog 3 and clears the pending lookup. It then fills the activity's track-info fields
 * from the item, leaving artist, album, year and shoutcast empty, and opens dialog 2 with them.
 */
package com.galravik.unitedkingdomradio;

final class TrackInfoFallbackRunnable implements Runnable {
	final Radio97554 radio;
	final AudioItem item;

    TrackInfoFallbackRunnable( Radio97554 radio, AudioItem item )
    {
    	this.radio = radio;
    	this.item = item;
    }

	@Override
	public final void run()
	{
		radio.removeDialog( 3 );
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog( 2 );
	}

}
