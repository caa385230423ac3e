/*
 * Runnable that shows dialog 2 from the item's title and description alone, after closing dialog 3
 * and clearing Radio97569's pending task and track.
 */
package com.galravik.unitedkingdomradio;

final class Radio97569ShowTrackInfoTask
  implements Runnable
{
  final Radio97569 radio;
  final AudioItem item;

  Radio97569ShowTrackInfoTask(Radio97569 paramRadio97569, AudioItem paramAudioItem)
  {
    this.radio = paramRadio97569;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // The lookup is over: nothing is pending any more.
    this.radio.pendingTask = null;
    this.radio.pendingTrack = null;
    // Only title and description come from the item; every other text field is set to an empty
    // string.
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    // The scroll offset is reset on every show, so no earlier position carries over.
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
