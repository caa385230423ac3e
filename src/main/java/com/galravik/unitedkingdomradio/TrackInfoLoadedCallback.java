package com.galravik.unitedkingdomradio;

/**
 * Handles the fetched track info and presents it to the user.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	
	final Radio97563 owner;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Radio97563 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Called when fetching is done; the track info may be null.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		// The lookup is over: nothing is pending any more.
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so the dialog shows only the item's own
		// title and description.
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
		// A new dialog starts scrolled to the top.
		owner.trackInfoScrollY = 0;
		// All fields and views are set before showDialog(2), so the dialog opens with this item's
		// values.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
