package com.galravik.unitedkingdomradio;

final class Radio97550$17 implements java.lang.Runnable {

	final Radio97550 radio;
	final AudioItem item;

	Radio97550$17(Radio97550 radio1, AudioItem item1) {
		radio = radio1;
		item = item1;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public final void run() {
		// Fills dialog 2 from the item alone, with artist, album and year empty. Unlike the
		// callback path, access$5400 runs before the fields are set.
		radio.removeDialog(3);
		Radio97550.access$5200(radio);
		Radio97550.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio97550.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
