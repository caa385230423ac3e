/*
 * Ends a Radio97550 track-info lookup: clears trackInfoTask and pendingTrackInfoItem, fills the
 * track-info fields from the result and the item, and shows dialog 2.
 */
package com.galravik.unitedkingdomradio;

final class Radio97550TrackInfoCallback implements com.galravik.unitedkingdomradio.TrackInfoCallback {
	final Radio97550 radio;
	final AudioItem item;

	Radio97550TrackInfoCallback(Radio97550 radio1, AudioItem item1) {
		radio = radio1;
		item = item1;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackInfoItem = null;
		radio.trackInfoTitle = item.title;
		// With a null result artist, album and year become empty strings; the shoutcast field is
		// emptied either way.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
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
