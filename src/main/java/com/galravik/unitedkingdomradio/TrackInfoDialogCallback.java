/*
 * Closes dialog 3, copies the item's title and description plus the fetched artist, album and year
 * into the radio's track info fields, resets the scroll to the top and shows dialog 2.
 */
package com.galravik.unitedkingdomradio;

final class TrackInfoDialogCallback implements TrackInfoCallback
{
  final Radio97547 radio;
  final AudioItem item;

  TrackInfoDialogCallback(Radio97547 r, AudioItem i) {
    super(); this.radio = r; this.item = i;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    radio.removeDialog(3);
    radio.infoTask = null;
    radio.pendingItem = null;
    radio.infoTitle = item.title;
    if( info != null ) {
      radio.infoArtist = info.artist;
      radio.infoAlbum = info.album;
      radio.infoYear = info.year;
    } else {
      radio.infoArtist = "";
      radio.infoAlbum = "";
      radio.infoYear = "";
    }
    radio.infoShoutcast = "";
    radio.infoDescription = item.description;
    radio.infoScrollY = 0;
    // The flag is set before dialog 2 is shown.
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
