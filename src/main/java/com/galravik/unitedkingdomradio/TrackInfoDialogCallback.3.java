/*
 * Closes the track info progress dialog and shows the track info dialog with the item's title and
 * description. Artist, album and year come from the fetched info, or are left blank when none
 * arrived. The text scrolls back to the top.
 */
package com.galravik.unitedkingdomradio;

final class TrackInfoDialogCallback implements TrackInfoCallback {

	final Radio97559	radio;
	final AudioItem	item;

	TrackInfoDialogCallback(Radio97559 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// 3: track info progress dialog
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		// A null info still opens the dialog, with blank artist, album and year.
		if (null != info) {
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
		// 2: track info dialog
		radio.showDialog(2);
	}
}
