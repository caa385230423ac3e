/*
 * Callback that finishes a track-info lookup on owner: it removes dialog 3, clears trackInfoTask
 * and pendingTrackInfoItem, fills the trackInfo fields from the item and result, and shows dialog
 * 2 at scroll position 0.
 */
package com.galravik.unitedkingdomradio;

final class Radio97561TrackInfoCallback implements TrackInfoCallback {
	final Radio97561 owner;
	final AudioItem item;
	
	Radio97561TrackInfoCallback(Radio97561 radio97561, AudioItem audioInfo) {
		super();
		owner = radio97561;
		item = audioInfo;
	}
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    	owner.removeDialog(3);
    	owner.trackInfoTask = null;
    	owner.pendingTrackInfoItem = null;
    	owner.trackInfoTitle = item.title;
	    // A null trackInfo blanks artist, album and year; Shoutcast text is cleared in every case.
	    if (trackInfo != null) {
	    	owner.trackInfoArtist = trackInfo.artist;
	    	owner.trackInfoAlbum = trackInfo.album;
	    	owner.trackInfoYear = trackInfo.year;
	    } else {
	    	owner.trackInfoArtist = "";
	    	owner.trackInfoAlbum = "";
	    	owner.trackInfoYear = "";
	    }
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	owner.trackInfoScrollY = 0;
    	owner.showingTrackInfo = true;
    	owner.showDialog(2);
    }
    
}
