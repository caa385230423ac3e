/*
 * Runnable that ends a lookup without metadata on owner: dialog 3 is removed, trackInfoTask and
 * pendingTrackInfoItem cleared, and dialog 2 shown with only the item's title and description,
 * other fields blank.
 */
package com.galravik.unitedkingdomradio;

final class Radio97561ShowTrackInfoTask implements Runnable {
	final Radio97561 owner;
	final AudioItem item;
	
	Radio97561ShowTrackInfoTask(Radio97561 radio97561, AudioItem audioInfo) {
		super();
		owner = radio97561;
		item = audioInfo;
	}
    
    @Override
    public final void run() {
    	owner.removeDialog(3);
    	owner.trackInfoTask = null;
    	owner.pendingTrackInfoItem = null;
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
