package com.galravik.unitedkingdomradio;

final class Radio97558ShowTrackInfoTask implements Runnable {
   final Radio97558 radio;
   final AudioItem item;

   Radio97558ShowTrackInfoTask(Radio97558 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   /**
    * Shows the same dialog 2 as Radio97558TrackInfoCallback but with only the item's title and description. The
    * track fields are blanked so no values from an earlier item remain.
    */
   @Override
   public final void run() {
      this.radio.removeDialog(3);
      this.radio.pendingTask = null;
      this.radio.pendingItem = null;
      this.radio.refreshPlaybackUi();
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
