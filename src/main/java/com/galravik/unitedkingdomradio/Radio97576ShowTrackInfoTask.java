/*
 * Runnable that ends a Radio97576 lookup with only the item's title and description, blanking the
 * other fields and opening dialog 2.
 */
package com.galravik.unitedkingdomradio;

final class Radio97576ShowTrackInfoTask implements Runnable {

	final Radio97576 radio;
	final AudioItem item;
	
    Radio97576ShowTrackInfoTask(Radio97576 radio, AudioItem item) {
        this.radio = radio;
		this.item = item;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackItem = null;
		// syncPlayerUi runs before the fields are set here, while Radio97576TrackInfoCallback
		// calls it after them.
		radio.syncPlayerUi();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
    }
    
}
