/*
 * Receives a track info lookup for one audio item and shows it on the Radio97595 activity: it
 * dismisses dialog 3, clears the pending lookup, fills the track-info fields, refreshes the
 * playback UI and opens dialog 2.
 */
package com.galravik.unitedkingdomradio;

final class TrackInfoReceiver implements TrackInfoCallback
{

	final Radio97595 radio;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackInfoItem = null;
		radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year.
		if(trackinfo != null)
		{
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.trackInfoShowing = true;
		radio.updatePlaybackUi();
		radio.showDialog(2);
	}

	TrackInfoReceiver(Radio97595 radio, AudioItem audioitem)
	{
		this.radio = radio;
		item = audioitem;
	}
}
