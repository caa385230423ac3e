package com.galravik.unitedkingdomradio;

final class Radio97566$17 implements Runnable
{
	final Radio97566 radio;

	final AudioItem item;
	
	Radio97566$17(final Radio97566 radioIn, final AudioItem itemIn)
	{
		radio = radioIn;

		item = itemIn;
	}
	
	/**
	 * Same result as a null lookup in Radio97566$16, except prepareTrackInfoDialog runs before the
	 * fields are filled.
	 */
	@Override
	public final void run()
	{
		radio.removeDialog(3);

		radio.clearPendingLookup();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoGenre = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
