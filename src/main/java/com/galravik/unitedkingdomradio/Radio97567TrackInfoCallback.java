/*
 * Callback that finishes a track-info lookup on radio: dialog 3 is removed, trackInfoTask and
 * pendingItem cleared, the trackInfo fields filled from the item and the result, and dialog 2
 * shown from the top.
 */
package com.galravik.unitedkingdomradio;

final class Radio97567TrackInfoCallback implements TrackInfoCallback {

    final Radio97567 radio;
    final AudioItem item;

    Radio97567TrackInfoCallback(Radio97567 activity,AudioItem itemarg) {
        radio = activity;
        item = itemarg;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        // The lookup is over: nothing is pending any more.
        radio.trackInfoTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        // A null trackinfo leaves artist, album and year blank; title and description always come
        // from the item.
        if (trackinfo != null) {
	        radio.trackInfoArtist = trackinfo.artist;
	        radio.trackInfoAlbum = trackinfo.album;
	        radio.trackInfoYear = trackinfo.year;
        } else {
	        radio.trackInfoArtist = "";
	        radio.trackInfoAlbum = "";
	        radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
	}
}
