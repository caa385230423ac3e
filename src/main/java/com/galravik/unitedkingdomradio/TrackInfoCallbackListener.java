package com.galravik.unitedkingdomradio;

final class TrackInfoCallbackListener implements TrackInfoCallback {
	final Radio97548	owner;
	final AudioItem		item;
	
	TrackInfoCallbackListener(Radio97548 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Null track info clears artist, album and year to empty strings, so values from an earlier
	 * track are not shown.
	 */
	@Override final public void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetInfoState();
		owner.trackInfoTitle = item.c;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.c;
			owner.trackInfoAlbum = trackInfo.d;
			owner.trackInfoYear = trackInfo.e;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		// The shoutcast field is always cleared here.
		owner.trackInfoShoutcast = "";
		
		owner.trackInfoDescription = item.d;
		owner.refreshInfoViews();
		owner.showingTrackInfo = true;
		owner.invalidateInfoMenu();
		owner.showDialog(2);
	}
}
