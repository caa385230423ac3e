package com.galravik.unitedkingdomradio;

final class Radio97557$17
	implements Runnable
{

	Radio97557$17(Radio97557 radio97557, AudioItem audioitem)
	{
		outer = radio97557;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Radio97557.clearTrackInfoUi(outer);
		Radio97557.prepareTrackInfoDialog(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio97557.applyTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Radio97557 outer;
	final AudioItem item;
}
