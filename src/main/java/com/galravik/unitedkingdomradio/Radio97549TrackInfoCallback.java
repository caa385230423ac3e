package com.galravik.unitedkingdomradio;

final class Radio97549TrackInfoCallback implements TrackInfoCallback {
	
	final Radio97549 this$;
	final AudioItem finalFile;

	Radio97549TrackInfoCallback(Radio97549 r, AudioItem af) {
		this$ = r;
		finalFile = af;
	}

	@Override
	public final void onTrackInfo(TrackInfo song) {
		this$.removeDialog(3);
		this$.infoTask = null;
		this$.pendingTrackInfoItem = null;
		this$.trackInfoTitle = finalFile.title;
		// A null song blanks artist, album and year, so values from an earlier track are not
		// shown.
		if (song != null) {
			this$.trackInfoArtist = song.artist;
			this$.trackInfoAlbum = song.album;
			this$.trackInfoYear = song.year;
		} else {
			this$.trackInfoArtist = "";
			this$.trackInfoAlbum = "";
			this$.trackInfoYear = "";
		}
		this$.trackInfoShoutcast = "";
		this$.trackInfoDescription = finalFile.description;
		// The fields are filled before dialog 2 is shown.
		this$.trackInfoScrollY = 0;
		this$.showingTrackInfo = true;
		this$.showDialog(2);
	}
}
