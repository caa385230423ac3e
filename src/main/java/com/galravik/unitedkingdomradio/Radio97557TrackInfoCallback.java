/*
 * Callback that finishes a track-info lookup on outer: it removes dialog 3, clears trackInfoTask
 * and pendingTrackItem, fills the trackInfo fields and opens dialog 2 scrolled to the top.
 */
package com.galravik.unitedkingdomradio;

final class Radio97557TrackInfoCallback implements TrackInfoCallback
{

	Radio97557TrackInfoCallback(Radio97557 radio97557, AudioItem audioitem)
	{
		outer = radio97557;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackItem = null;
		outer.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year; the Shoutcast text is always cleared.
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The fields must be set before dialog 2 is shown.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Radio97557 outer;
	final AudioItem item;
}
