/*
 * Runnable that swaps dialog 3 for dialog 2. It clears currentTask and pendingItem, then loads the
 * item's title and description into the owner's trackInfo fields with the rest emptied.
 */
package com.galravik.unitedkingdomradio;

final class Radio97551ShowTrackInfoTask implements Runnable {

	Radio97551ShowTrackInfoTask(Radio97551 radio, AudioItem audioItem) {
		super();
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.currentTask = null;
		owner.pendingItem = null;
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

	final Radio97551 owner;
	final AudioItem item;
}
