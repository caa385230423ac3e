/*
 * Takes a track-info lookup result for one item. It removes dialog 3 and clears pendingTask and
 * pendingItem. It then fills the track fields from the item and the result, using empty strings
 * when the result is null, resets the scroll position and shows dialog 2.
 */
package com.galravik.unitedkingdomradio;

final class Radio97585TrackInfoCallback implements TrackInfoCallback {
	final Radio97585 radio;
	final AudioItem item;
	
	Radio97585TrackInfoCallback(Radio97585 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		
		radio.pendingTask = null;
		radio.pendingItem = null;
    	radio.trackInfoTitle = item.title;
    	if (trackInfo != null) {
	    	radio.trackInfoArtist = trackInfo.artist;
	    	radio.trackInfoAlbum = trackInfo.album;
	    	radio.trackInfoYear = trackInfo.year;
    	}
    	else {
    		radio.trackInfoArtist = "";
	    	radio.trackInfoAlbum = "";
	    	radio.trackInfoYear = "";
    	}
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = item.description;
    	radio.trackInfoScrollY = 0;
    	radio.showingTrackInfo = true;
    	// updatePlaybackUi runs after showingTrackInfo is set to true and before the dialog is
    	// shown.
    	radio.updatePlaybackUi();
    	radio.showDialog(2);
	}
}
