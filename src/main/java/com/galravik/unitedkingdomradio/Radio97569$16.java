package com.galravik.unitedkingdomradio;

final class Radio97569$16
  implements TrackInfoCallback
{
  final Radio97569 radio;
  final AudioItem item;

  Radio97569$16(Radio97569 paramRadio97569, AudioItem paramAudioItem)
  {
    this.radio = paramRadio97569;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.radio.removeDialog(3);
    Radio97569.access$5200(this.radio);
    this.radio.trackInfoTitle = this.item.title;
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
    // Always cleared on this path.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio97569.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    Radio97569.access$5400(this.radio);
    this.radio.showDialog(2);
  }
}
