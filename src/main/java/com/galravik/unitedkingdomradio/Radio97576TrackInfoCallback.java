/*
 * Callback that writes a Radio97576 lookup result into the track-info fields and opens dialog 2.
 */
package com.galravik.unitedkingdomradio;

final class Radio97576TrackInfoCallback implements TrackInfoCallback {

	final Radio97576 radio;
	final AudioItem item;
	
    Radio97576TrackInfoCallback(Radio97576 radio, AudioItem item) {
        this.radio = radio;
		this.item = item;
    }
    
	@Override
	public final void onTrackInfo(TrackInfo result) {
        radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year but still opens dialog 2.
		if (result != null) {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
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
		// syncPlayerUi runs after every field is set and just before dialog 2 opens.
		radio.syncPlayerUi();
		radio.showDialog(2);
	}

}
