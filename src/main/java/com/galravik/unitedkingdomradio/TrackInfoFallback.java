/*
 * Closes dialog 3, clears the pending task and item, and shows dialog 2 with only the item's title
 * and description; every other track info field is set empty.
 */
package com.galravik.unitedkingdomradio;

final class TrackInfoFallback implements Runnable
{
  final Radio97547 radio;
  final AudioItem item;

  TrackInfoFallback(Radio97547 r, AudioItem i) {
    super(); this.radio = r; this.item = i;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.infoTask = null;
    radio.pendingItem = null;
    radio.infoTitle = item.title;
    radio.infoArtist = "";
    radio.infoAlbum = "";
    radio.infoYear = "";
    radio.infoShoutcast = "";
    radio.infoDescription = item.description;
    radio.infoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
