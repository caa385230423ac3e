/*
 * Opens dialog 2 for an item when no looked-up track data exists, after dialog 3 is removed and
 * the pending task and item are cleared.
 */
package com.galravik.unitedkingdomradio;

	final class Radio97578ShowTrackInfoTask implements Runnable 
	{

		final Radio97578 radio;
		final AudioItem item;

		Radio97578ShowTrackInfoTask(Radio97578 radio, AudioItem item)
		{
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void run()
		{
			// Shows dialog 2 with only the item's title and description; every other field is
			// emptied first.
			radio.removeDialog(3);
			radio.trackInfoTask = null;
			radio.pendingItem = null;
			// This runs while showingTrackInfo still holds its earlier value;
			// Radio97578TrackInfoCallback calls it only after setting the flag to true.
			radio.updatePlaybackUi();
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.trackInfoScrollY = 0;
			radio.showingTrackInfo = true;
			radio.showDialog(2);
		}
	}
