package com.galravik.unitedkingdomradio;

final class Radio97566ShowTrackInfoTask implements Runnable
{
	final Radio97566 radio;

	final AudioItem item;
	
	Radio97566ShowTrackInfoTask(final Radio97566 radioIn, final AudioItem itemIn)
	{
		radio = radioIn;

		item = itemIn;
	}
	
	/**
	 * Same result as a null lookup in Radio97566TrackInfoCallback.
	 */
	@Override
	public final void run()
	{
		radio.removeDialog(3);

		// The lookup is over: nothing is pending any more.
		radio.infoTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// A new dialog starts scrolled to the top.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
