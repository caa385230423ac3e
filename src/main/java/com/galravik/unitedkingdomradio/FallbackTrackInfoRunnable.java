/*
 * Closes the track info progress dialog, then shows the track info dialog with only the item's
 * title and description, blanking artist, album, year and shoutcast and scrolling to the top.
 */
package com.galravik.unitedkingdomradio;

final class FallbackTrackInfoRunnable implements Runnable {

	final Radio97559	radio;
	final AudioItem	item;

	FallbackTrackInfoRunnable(Radio97559 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// 3: track info progress dialog
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// 2: track info dialog
		radio.showDialog(2);
	}

}
