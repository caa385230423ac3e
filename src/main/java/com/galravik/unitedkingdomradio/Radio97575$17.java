package com.galravik.unitedkingdomradio;

final class Radio97575$17 implements Runnable
	{
		final Radio97575 radio;
		final AudioItem item;
		
		@Override
		public final void
		run()
		{
			radio.removeDialog(3);
			radio.updateMenuItems();
			// Here prepareTrackInfoDialog runs before the track fields below are assigned, unlike
			// Radio97575$16.
			radio.prepareTrackInfoDialog();
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.prepareReport();
			radio.showingTrackInfo = true;
			radio.showDialog(2);
		}

		Radio97575$17(Radio97575 paramRadio, AudioItem paramAudioItem)
		{
			radio = paramRadio;
			item = paramAudioItem;
		}
	}
