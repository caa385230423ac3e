/*
 * Shows dialog 2 for an item with no tag lookup result: title and description come from the item
 * and every other track-info field is emptied.
 */
package com.galravik.unitedkingdomradio;

final class Radio97546ShowTrackInfoTask implements Runnable {
  final Radio97546 radio;
  final AudioItem audio_item;
  
  Radio97546ShowTrackInfoTask(Radio97546 radio, AudioItem i) {
    this.radio = radio;
    this.audio_item = i;
  }

  @Override
  public void run() {
    radio.removeDialog(3);
    // The lookup's task and item are cleared before the fields are reset.
    radio.infoTask = null;
    radio.trackInfoItem = null;
    radio.trackInfoTitle = audio_item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = audio_item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
