/*
 * Receives a lookup result for one audio item and copies it into the radio's track fields before
 * opening dialog 2. Title and description always come from the stored item, and the pending task
 * and item are cleared.
 */
package com.galravik.unitedkingdomradio;

final class Radio97574TrackInfoCallback
  implements TrackInfoCallback {
  final Radio97574 radio;
  final AudioItem item;

  Radio97574TrackInfoCallback(Radio97574 radio, AudioItem paramAudioItem) {
    this.radio = radio;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo streamUrl){
    radio.removeDialog(3);
    // Clearing infoTask and pendingItem together marks the lookup as finished.
    radio.infoTask = null;
    radio.pendingItem = null;
    radio.trackTitle = item.title;
    // Without track info, artist, album and year are cleared rather than keeping the previous
    // track's values.
    if (streamUrl != null) {
      radio.trackArtist = streamUrl.artist;
      radio.trackAlbum = streamUrl.album;
      radio.trackYear = streamUrl.year;
    } else {
      radio.trackArtist = "";
      radio.trackAlbum = "";
      radio.trackYear = "";
    }
    radio.trackShoutcast = "";
    radio.trackDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
