/*
 * Fills the radio's track-info fields from the AudioItem alone, blanking artist, album, year and
 * shoutcast. It refreshes the text first and then sets showingTrackInfo before showing dialog 2.
 */
package com.galravik.unitedkingdomradio;

final class ShowTrackInfoRunnable implements Runnable {

    final AudioItem item;
    final Radio97582 radio;

    ShowTrackInfoRunnable(Radio97582 _radio, AudioItem _item) {

        radio = _radio;
        item = _item;

    }

    @Override
    public final void run() {

        // Close the waiting dialog
        radio.removeDialog(3);
        // Cleared and controls updated before the fields are set, so no value from an earlier
        // track remains.
        Radio97582.clearTrackInfo(radio);
        Radio97582.updateControls(radio);

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio97582.refreshTrackInfoText(radio);

        radio.showingTrackInfo = true;
        // Show the track info dialog
        radio.showDialog(2);

    }

}
