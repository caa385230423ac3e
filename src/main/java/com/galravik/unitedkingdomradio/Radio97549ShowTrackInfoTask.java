package com.galravik.unitedkingdomradio;

final class Radio97549ShowTrackInfoTask implements Runnable {
	
	final Radio97549 this$;
	final AudioItem finalFile;
	Radio97549ShowTrackInfoTask(Radio97549 r, AudioItem af) { this$ = r; finalFile = af; }

	@Override
	public final void run() {
		this$.removeDialog(3);
		this$.infoTask = null;
		this$.pendingTrackInfoItem = null;
		// Without song details, only the title and description come from the item. Artist, album,
		// year and shoutcast are left empty.
		this$.trackInfoTitle = finalFile.title;
		this$.trackInfoArtist = "";
		this$.trackInfoAlbum = "";
		this$.trackInfoYear = "";
		this$.trackInfoShoutcast = "";
		this$.trackInfoDescription = finalFile.description;
		this$.trackInfoScrollY = 0;
		this$.showingTrackInfo = true;
		this$.showDialog(2);
	}
}
