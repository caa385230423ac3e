package com.galravik.unitedkingdomradio;

/**
 * Shows the track info dialog with the item's own title and description only.
 */
final class ShowTrackInfoRunnable implements Runnable {
	
	final Radio97563 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Radio97563 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		
		/*
		 * Dismiss the previous popup, if any.
		 */
		
		owner.removeDialog(3);
		// The lookup is over: nothing is pending any more.
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// Only the title and description come from the item; every other field is blanked.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// A new dialog starts scrolled to the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
