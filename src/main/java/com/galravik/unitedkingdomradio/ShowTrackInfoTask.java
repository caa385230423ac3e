package com.galravik.unitedkingdomradio;

final class ShowTrackInfoTask implements Runnable
{

	final Radio97595 radio;
	final AudioItem item;

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackInfoItem = null;
		radio.updatePlaybackUi();
		// No lookup result exists here, so only the item's own title and description are shown.
		// Unlike TrackInfoReceiver, updatePlaybackUi runs before the fields are set.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.trackInfoShowing = true;
		radio.showDialog(2);
	}

	ShowTrackInfoTask(Radio97595 radio, AudioItem audioitem)
	{
		this.radio = radio;
		item = audioitem;
	}
}
