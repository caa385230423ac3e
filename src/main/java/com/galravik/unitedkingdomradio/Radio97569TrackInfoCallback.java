/*
 * Callback that takes the result of a track lookup for one item and writes it into Radio97569's
 * track-info fields, then closes dialog 3 and opens dialog 2.
 */
package com.galravik.unitedkingdomradio;

final class Radio97569TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio97569 radio;
  final AudioItem item;

  Radio97569TrackInfoCallback(Radio97569 paramRadio97569, AudioItem paramAudioItem)
  {
    this.radio = paramRadio97569;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.radio.removeDialog(3);
    // The lookup is over: nothing is pending any more.
    this.radio.pendingTask = null;
    this.radio.pendingTrack = null;
    this.radio.trackInfoTitle = this.item.title;
    // A null result still opens dialog 2, with artist, album and year blanked, so only title and
    // description have text.
    if (paramTrackInfo != null)
    {
      this.radio.trackInfoArtist = paramTrackInfo.artist;
      this.radio.trackInfoAlbum = paramTrackInfo.album;
      this.radio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    // The shoutcast field is blanked on both paths; this callback never fills it.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
