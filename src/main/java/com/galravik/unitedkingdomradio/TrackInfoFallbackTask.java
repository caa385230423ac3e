/*
 * Closes dialog 3, drops the pending info request, fills the track info fields from the item's own
 * title and description with the other fields blank, resets the scroll to the top, and opens
 * dialog 2.
 */
package com.galravik.unitedkingdomradio;

final class TrackInfoFallbackTask implements Runnable {
  TrackInfoFallbackTask(Radio97592 radio,
      AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  final Radio97592 radio;
  final AudioItem item;

  @Override
  public final void run() {
    // The fields end up as for a null trackInfo in TrackInfoLoadedCallback.
    radio.removeDialog(3);
    radio.infoTask = null;
    radio.pendingTrackItem = null;
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
