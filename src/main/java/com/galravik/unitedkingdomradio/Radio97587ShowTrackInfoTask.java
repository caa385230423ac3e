/*
 * Opens dialog 2 for one AudioItem without a lookup result. It first clears the activity's pending
 * task and item and refreshes the playback UI.
 */
package com.galravik.unitedkingdomradio;

final class Radio97587ShowTrackInfoTask implements Runnable {
	final Radio97587 radio;
    final AudioItem item;

    Radio97587ShowTrackInfoTask(Radio97587 radio, AudioItem audioitem) {
            this.radio = radio;
            item = audioitem;
    }

    @Override
    public final void run() {
            // This shows the track dialog with only the item's title and description. All other
            // info fields are blanked.
            radio.removeDialog(3);
            // Clearing infoTask and pendingItem marks the lookup as finished before the dialog
            // opens.
            radio.infoTask = null;
            radio.pendingItem = null;
            radio.updatePlaybackUi();
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            // The scroll resets to the top so the new dialog does not open at an earlier position.
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(2);
    }
}
