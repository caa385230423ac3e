/*
 * Shows an item's own title and description in DIALOG_TRACK_INFO when there is no looked-up data.
 * DIALOG_GETTING_TRACK_INFO is removed, the pending task and item are cleared, and the artist,
 * album, year and Shoutcast fields are emptied.
 */
package com.galravik.unitedkingdomradio;

final class Radio97575ShowTrackInfoTask implements Runnable
	{
		final Radio97575 radio;
		final AudioItem item;
		
		@Override
		public final void
		run()
		{
			radio.removeDialog(Radio97575.DIALOG_GETTING_TRACK_INFO);
			radio.trackInfoTask = null;
			radio.pendingTrackItem = null;
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			// The new dialog opens at the top.
			radio.trackInfoScrollY = 0;
			radio.showingTrackInfo = true;
			radio.showDialog(Radio97575.DIALOG_TRACK_INFO);
		}

		Radio97575ShowTrackInfoTask(Radio97575 paramRadio, AudioItem paramAudioItem)
		{
			radio = paramRadio;
			item = paramAudioItem;
		}
	}
