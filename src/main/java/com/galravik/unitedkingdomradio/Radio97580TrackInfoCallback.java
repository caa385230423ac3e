/*
 * Handles the result of a track-info lookup. It removes dialog 3, clears trackInfoTask and
 * pendingTrackItem, fills the activity's track fields from the item and the result, resets the
 * scroll position and then shows dialog 2.
 */
package com.galravik.unitedkingdomradio;

final class Radio97580TrackInfoCallback implements TrackInfoCallback {

	final AudioItem item;
	
	Radio97580TrackInfoCallback(final Radio97580 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}
	final Radio97580 radio;

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		// With a null result, artist, album and year are set to empty strings, so the dialog shows
		// only the title and description.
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
