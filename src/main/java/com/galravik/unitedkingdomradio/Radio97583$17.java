package com.galravik.unitedkingdomradio;

final class Radio97583$17 implements Runnable {
   final Radio97583 radio;
   final AudioItem item;

   Radio97583$17(Radio97583 radio97583, AudioItem iStream) {
      this.radio = radio97583;
      this.item = iStream;
   }

   /**
    * Opens dialog 2 with only the station name and URL. Every track field is set to empty, as when
    * trackInfo is null.
    */
   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Radio97583.access$5200(this.radio);
      Radio97583.access$5400(this.radio);
      this.radio.infoStationName = this.item.name;
      this.radio.infoArtist = "";
      this.radio.infoTitle = "";
      this.radio.infoAlbum = "";
      this.radio.infoDetails = "";
      this.radio.infoStationUrl = this.item.url;
      Radio97583.access$5000(this.radio);
      this.radio.trackInfoShown = true;
      this.radio.showDialog(2);
   }
}
