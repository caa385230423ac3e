package com.galravik.unitedkingdomradio;

final class Radio97569$17
  implements Runnable
{
  final Radio97569 radio;
  final AudioItem item;

  Radio97569$17(Radio97569 paramRadio97569, AudioItem paramAudioItem)
  {
    this.radio = paramRadio97569;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio97569.access$5200(this.radio);
    Radio97569.access$5400(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    // Cleared so details from an earlier track are not shown.
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio97569.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
