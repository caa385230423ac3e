/*
 * Handles a track-info response by clearing pendingTask and pendingItem on the Radio97545 and
 * copying the item's title and description into its fields. The response's artist, album and year
 * are copied too, and stay empty when the response is null. It then resets the scroll position and
 * shows dialog 2.
 */
package com.galravik.unitedkingdomradio;

final class TrackInfoResponder implements TrackInfoCallback {
	final Radio97545 radio;
	final AudioItem item;

	TrackInfoResponder(final Radio97545 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo response) {
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		if (response != null) {
			radio.trackInfoArtist = response.artist;
			radio.trackInfoAlbum = response.album;
			radio.trackInfoYear = response.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
