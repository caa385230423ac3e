package com.galravik.unitedkingdomradio;

final class Radio97551$17 implements Runnable {

	Radio97551$17(Radio97551 radio, AudioItem audioItem) {
		super();
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Radio97551.access$5200(owner);
		Radio97551.access$5400(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio97551.access$5000(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Radio97551 owner;
	final AudioItem item;
}
