/*
 * Receives a TrackInfo result and copies artist, album and year into the owner's fields, or blanks
 * when the result is null. Title and description always come from the item, and dialog 3 is
 * swapped for dialog 2.
 */
package com.galravik.unitedkingdomradio;

final class TrackInfoCallbackListener implements TrackInfoCallback {
	final Radio97548	owner;
	final AudioItem		item;
	
	TrackInfoCallbackListener(Radio97548 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override final public void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, just without artist, album and year.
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
}
