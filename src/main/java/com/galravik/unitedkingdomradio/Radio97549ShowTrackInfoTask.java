/*
 * Resets the Radio97549 activity's track info to only the item's title and description, clears its
 * pending lookup, and shows dialog 2 with the scroll position at 0.
 */
package com.galravik.unitedkingdomradio;

final class Radio97549ShowTrackInfoTask implements Runnable {
	
	final Radio97549 activity;
	final AudioItem finalFile;
	Radio97549ShowTrackInfoTask(Radio97549 r, AudioItem af) { activity = r; finalFile = af; }

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = finalFile.title;
		// Every other field is emptied so nothing from an earlier item remains.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = finalFile.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
