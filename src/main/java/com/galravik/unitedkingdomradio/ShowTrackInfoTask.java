package com.galravik.unitedkingdomradio;

final class ShowTrackInfoTask implements Runnable
{

	final Radio97595 this$0;
	final AudioItem val$item;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingTrackInfoItem = null;
		this$0.updatePlaybackUi();
		// No lookup result exists here, so only the item's own title and description are shown.
		// Unlike TrackInfoReceiver, updatePlaybackUi runs before the fields are set.
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.trackInfoShowing = true;
		this$0.showDialog(2);
	}

	ShowTrackInfoTask(Radio97595 radio, AudioItem audioitem)
	{
		this$0 = radio;
		val$item = audioitem;
	}
}
