package com.galravik.unitedkingdomradio;

/**
 * Shows the item's own title and description with every fetched field blank, replacing dialog 3
 * with dialog 2.
 */
final class Radio97562ShowTrackInfoTask implements Runnable {
  final Radio97562 radio; // reference to containing object
  final AudioItem item;

  Radio97562ShowTrackInfoTask(Radio97562 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  } // end Radio97562ShowTrackInfoTask constructor
  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.infoTask = null;
    radio.pendingItem = null;
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  } // end track info fallback showing only the item's own info
} // end Radio97562ShowTrackInfoTask for track info runnable class
