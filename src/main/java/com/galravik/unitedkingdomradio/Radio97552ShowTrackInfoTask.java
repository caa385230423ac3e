package com.galravik.unitedkingdomradio;

final class Radio97552ShowTrackInfoTask implements Runnable
{
	final Radio97552 owner;
	final AudioItem item;
				
	Radio97552ShowTrackInfoTask(Radio97552 radio97552, AudioItem audioitem)
	{
		owner = radio97552;
		item = audioitem;
	}
						
	@Override
	public final void run()
	{
		// This follows the same display path as Radio97552TrackInfoCallback with no track info. Only title and
		// description come from the item, and every other field is emptied.
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
