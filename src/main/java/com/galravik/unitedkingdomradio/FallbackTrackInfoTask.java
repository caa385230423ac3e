/*
 * Fills the track-info fields of the given Radio97545 from the audio item alone, with artist,
 * album, year and Shoutcast text left empty. It then clears pendingTask and pendingItem, resets
 * the scroll position and shows dialog 2.
 */
package com.galravik.unitedkingdomradio;

final class FallbackTrackInfoTask implements Runnable {
	final Radio97545 radio;
	final AudioItem item;

	FallbackTrackInfoTask(final Radio97545 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingItem = null;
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
