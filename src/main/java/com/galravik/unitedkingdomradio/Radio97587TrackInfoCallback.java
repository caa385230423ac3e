/*
 * Receives a TrackInfo for one AudioItem and copies it, with the item's title and description,
 * into the activity's track-info fields. It then swaps dialog 3 for dialog 2.
 */
package com.galravik.unitedkingdomradio;

final class Radio97587TrackInfoCallback implements TrackInfoCallback {
	final Radio97587 radio;
        final AudioItem item;

        Radio97587TrackInfoCallback(Radio97587 radio, AudioItem audioitem) {
            this.radio = radio;
            item = audioitem;
        }

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
            // Dialog 3 is removed before dialog 2 is shown. removeDialog also drops the cached
            // dialog instance.
            radio.removeDialog(3);
            // infoTask and pendingItem are cleared so the activity no longer treats the lookup as
            // in progress.
            radio.infoTask = null;
            radio.pendingItem = null;
            radio.trackInfoTitle = item.title;
            if (trackinfo != null) {
                radio.trackInfoArtist = trackinfo.artist;
                radio.trackInfoAlbum = trackinfo.album;
                radio.trackInfoYear = trackinfo.year;
            } else {
                // A null result blanks artist, album and year instead of keeping the previous
                // track's values.
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.updatePlaybackUi();
            radio.showDialog(2);
    }
}
