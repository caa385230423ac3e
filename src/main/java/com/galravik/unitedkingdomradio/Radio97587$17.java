package com.galravik.unitedkingdomradio;

final class Radio97587$17 implements Runnable {
	final Radio97587 radio;
    final AudioItem item;

    Radio97587$17(Radio97587 radio, AudioItem audioitem) {
            this.radio = radio;
            item = audioitem;
    }

    @Override
    public final void run() {
            // This shows the track dialog with only the item's title and description. All other
            // info fields are blanked.
            radio.removeDialog(3);
            Radio97587.clearTrackInfo(radio);
            Radio97587.refreshPlaybackState(radio);
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            Radio97587.updateTrackInfoViews(radio);
            radio.showingTrackInfo = true;
            radio.showDialog(2);
    }
}
