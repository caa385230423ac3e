/*
 * Fills the Radio97549 activity's track-info fields from a tag lookup and the item, clears the
 * pending lookup, and shows dialog 2.
 */
package com.galravik.unitedkingdomradio;

final class Radio97549TrackInfoCallback implements TrackInfoCallback {
	
	final Radio97549 activity;
	final AudioItem finalFile;

	Radio97549TrackInfoCallback(Radio97549 r, AudioItem af) {
		activity = r;
		finalFile = af;
	}

	@Override
	public final void onTrackInfo(TrackInfo song) {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = finalFile.title;
		// A null result leaves artist, album and year empty; title and description still come from
		// finalFile.
		if (song != null) {
			activity.trackInfoArtist = song.artist;
			activity.trackInfoAlbum = song.album;
			activity.trackInfoYear = song.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = finalFile.description;
		// The fields are filled before dialog 2 is shown.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
