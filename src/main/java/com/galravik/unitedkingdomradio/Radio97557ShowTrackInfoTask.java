/*
 * Runnable that replaces dialog 3 with dialog 2 on the outer activity. Before that it clears
 * trackInfoTask and pendingTrackItem and fills the trackInfo fields from the item's title and
 * description alone.
 */
package com.galravik.unitedkingdomradio;

final class Radio97557ShowTrackInfoTask
	implements Runnable
{

	Radio97557ShowTrackInfoTask(Radio97557 radio97557, AudioItem audioitem)
	{
		outer = radio97557;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Radio97557 outer;
	final AudioItem item;
}
