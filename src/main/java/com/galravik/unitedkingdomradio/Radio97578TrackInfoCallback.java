/*
 * Callback that ends a Radio97578 lookup, writes the item's and result's data into the track-info
 * fields, refreshes the playback UI and opens dialog 2.
 */
package com.galravik.unitedkingdomradio;

	final class Radio97578TrackInfoCallback implements TrackInfoCallback 
	{

		final Radio97578 radio;
		final AudioItem item;

		Radio97578TrackInfoCallback(Radio97578 radio, AudioItem item)
		{
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{
			radio.removeDialog(3);
			radio.trackInfoTask = null;
			radio.pendingItem = null;
			radio.trackInfoTitle = item.title;
			// With a null result, artist, album and year fall back to empty strings.
			if(trackInfo != null)
			{
				radio.trackInfoArtist = trackInfo.artist;
				radio.trackInfoAlbum = trackInfo.album;
				radio.trackInfoYear = trackInfo.year;
			}
			else
			{
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
			}
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.trackInfoScrollY = 0;
			radio.showingTrackInfo = true;
			// updatePlaybackUi runs after every field is set and before dialog 2 is shown.
			radio.updatePlaybackUi();
			radio.showDialog(2);
		}
	}
