/*
 * Receives fetched TrackInfo, closes dialog 3, clears the pending request and opens dialog 2.
 * Artist, album and year come from the result, or are blank when it is null. Title and description
 * always come from the item, and shoutcast is always cleared.
 */
package com.galravik.unitedkingdomradio;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
  TrackInfoLoadedCallback(Radio97592 radio,
      AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  final Radio97592 radio;
  final AudioItem item;

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    radio.removeDialog(3);
    radio.infoTask = null;
    radio.pendingTrackItem = null;
    radio.trackInfoTitle = item.title;
    if (trackInfo != null) {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
