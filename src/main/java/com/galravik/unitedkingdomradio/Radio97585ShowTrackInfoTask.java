package com.galravik.unitedkingdomradio;

/**
 * Same outcome as a null trackInfo in Radio97585TrackInfoCallback: title and description come from the item,
 * other fields are cleared, then dialog 2 is shown.
 */
final class Radio97585ShowTrackInfoTask implements Runnable {
	final Radio97585 radio;
	final AudioItem item;
	
	Radio97585ShowTrackInfoTask(Radio97585 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public void run() {
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingItem = null;
		radio.updatePlaybackUi();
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
