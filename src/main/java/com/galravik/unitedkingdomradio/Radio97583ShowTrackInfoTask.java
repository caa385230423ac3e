package com.galravik.unitedkingdomradio;

final class Radio97583ShowTrackInfoTask implements Runnable {
   final Radio97583 radio;
   final AudioItem item;

   Radio97583ShowTrackInfoTask(Radio97583 radio97583, AudioItem iStream) {
      this.radio = radio97583;
      this.item = iStream;
   }

   /**
    * Opens dialog 2 with only the title and description. Every track field is set to empty, as when
    * trackInfo is null.
    */
   @Override
   public final void run() {
      this.radio.removeDialog(3);
      this.radio.trackInfoTask = null;
      this.radio.pendingTrackInfoItem = null;
      this.radio.syncUiWithService();
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
