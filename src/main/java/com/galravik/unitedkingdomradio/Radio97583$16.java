package com.galravik.unitedkingdomradio;

final class Radio97583$16 implements TrackInfoCallback {
   final Radio97583 radio;
   final AudioItem item;

   Radio97583$16(Radio97583 radio97583, AudioItem iStream) {
      this.radio = radio97583;
      this.item = iStream;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed before dialog 2 opens.
      this.radio.removeDialog(3);
      Radio97583.access$5200(this.radio);
      this.radio.infoStationName = this.item.name;
      // A null trackInfo still opens dialog 2, with the station name and URL but a blank artist,
      // title and album.
      if(trackInfo != null) {
         this.radio.infoArtist = trackInfo.artist;
         this.radio.infoTitle = trackInfo.title;
         this.radio.infoAlbum = trackInfo.album;
      } else {
         this.radio.infoArtist = "";
         this.radio.infoTitle = "";
         this.radio.infoAlbum = "";
      }

      this.radio.infoDetails = "";
      this.radio.infoStationUrl = this.item.url;
      Radio97583.access$5000(this.radio);
      this.radio.trackInfoShown = true;
      Radio97583.access$5400(this.radio);
      this.radio.showDialog(2);
   }
}
