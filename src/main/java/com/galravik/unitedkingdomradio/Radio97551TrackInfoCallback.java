/*
 * Holds the Radio97551 owner and the looked-up item; onTrackInfo clears the owner's current task
 * and pending item, fills its track-info fields, and shows dialog 2.
 */
package com.galravik.unitedkingdomradio;

final class Radio97551TrackInfoCallback implements TrackInfoCallback {

	Radio97551TrackInfoCallback(Radio97551 radio, AudioItem audioItem) {
		super();
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.currentTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// A null result empties artist, album and year; title and description come from the item
		// either way.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Radio97551 owner;
	final AudioItem item;
}
