package com.galravik.unitedkingdomradio;

final class Radio97567ShowTrackInfoTask implements Runnable{

    final Radio97567 radio;
    final AudioItem item;

    Radio97567ShowTrackInfoTask(Radio97567 activity,AudioItem itemarg) {
        radio = activity;
        item = itemarg;
    }

	/**
	 * Same result as Radio97567TrackInfoCallback with a null trackinfo.
	 */
	@Override
	public final void run() {
        radio.removeDialog(3);
        // The lookup is over: nothing is pending any more.
        radio.trackInfoTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // A new dialog starts scrolled to the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
	}
}
