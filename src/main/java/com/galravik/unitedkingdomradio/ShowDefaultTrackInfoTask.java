/*
 * Fills the owner's track-info fields from the item's own title and description, with artist,
 * album, year and shoutcast left blank. It then removes dialog 3 and shows dialog 2.
 */
package com.galravik.unitedkingdomradio;

final class ShowDefaultTrackInfoTask implements Runnable {
	final Radio97548	owner;
	final AudioItem		item;
	
	ShowDefaultTrackInfoTask(Radio97548 owner, AudioItem track) {
		this.owner = owner;
		this.item = track;
	}

	@Override public final void run() {
		// Clearing trackInfoTask and trackInfoItem marks the lookup as finished before dialog 2
		// opens.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
