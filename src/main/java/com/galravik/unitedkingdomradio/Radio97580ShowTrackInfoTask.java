/*
 * Runnable that ends a track-info lookup that produced no data. It removes dialog 3, clears
 * trackInfoTask and pendingTrackItem, fills the radio's track fields and then shows dialog 2.
 */
package com.galravik.unitedkingdomradio;

final class Radio97580ShowTrackInfoTask implements Runnable {

	final AudioItem item;
	
	Radio97580ShowTrackInfoTask(final Radio97580 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}
	final Radio97580 radio;

	/**
	 * Shows only the item's title and description with the other fields blank.
	 */
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Reset so the new dialog opens at the top rather than at an earlier scroll position.
		radio.trackInfoScrollY = 0;
		
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
}
