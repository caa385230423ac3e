/*
 * Runnable that closes dialog 3, clears the activity's pending lookup task and item, copies the
 * item's title and description into the shared trackInfo fields and then opens dialog 2.
 */
package com.galravik.unitedkingdomradio;

final class Radio97550ShowTrackInfoTask implements java.lang.Runnable {

	final Radio97550 radio;
	final AudioItem item;

	Radio97550ShowTrackInfoTask(Radio97550 radio1, AudioItem item1) {
		radio = radio1;
		item = item1;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public final void run() {
		// Fills dialog 2 from the item alone, with artist, album and year empty.
		radio.removeDialog(3);
		// Nulling the task and the item marks that no lookup is pending any more.
		radio.trackInfoTask = null;
		radio.pendingTrackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
