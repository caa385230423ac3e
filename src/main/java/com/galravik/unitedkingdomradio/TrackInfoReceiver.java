package com.galravik.unitedkingdomradio;

final class TrackInfoReceiver implements TrackInfoCallback
{

	final Radio97595 this$0;
	final AudioItem val$item;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingTrackInfoItem = null;
		this$0.trackInfoTitle = val$item.title;
		// With no track info, these fields are set to empty strings so the dialog does not show
		// values left over from an earlier track.
		if(trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared on this path.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		// The showing flag is set before dialog 2 is opened.
		this$0.trackInfoShowing = true;
		this$0.updatePlaybackUi();
		this$0.showDialog(2);
	}

	TrackInfoReceiver(Radio97595 radio, AudioItem audioitem)
	{
		this$0 = radio;
		val$item = audioitem;
	}
}
