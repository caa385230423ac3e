package com.galravik.unitedkingdomradio;

/**
 * Fills the track info view from the item plus whatever network info was fetched, then swaps
 * dialog 3 for dialog 2.
 */
final class Radio97562TrackInfoCallback implements TrackInfoCallback {
    final Radio97562 radio; // reference to containing objects
    final AudioItem item;

    Radio97562TrackInfoCallback(Radio97562 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    } // end Radio97562TrackInfoCallback constructor
    // after track info has been fetched, possibly as null
    @Override
    public final void onTrackInfo(TrackInfo netTrackInfo) {
          // change view
          radio.removeDialog(3);
          radio.infoTask = null;
          radio.pendingItem = null;
          radio.trackInfoTitle = item.title;
          if (netTrackInfo != null) {
            radio.trackInfoArtist = netTrackInfo.artist;
            radio.trackInfoAlbum = netTrackInfo.album;
            radio.trackInfoYear = netTrackInfo.year;
          }
          else { // can't assume netTrackInfo is not null
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
          } // end if netTrackInfo != null
          
          radio.trackInfoShoutcast = "";
          // Title and description always come from the item, not from the fetched info.
          radio.trackInfoDescription = item.description;
          
          radio.trackInfoScrollY = 0;
          radio.showingTrackInfo = true;
          radio.showDialog(2);
    } // end track info parsed callback
  } // end Radio97562TrackInfoCallback
