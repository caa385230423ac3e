package com.galravik.unitedkingdomradio;

final class Radio97558TrackInfoCallback implements TrackInfoCallback {
   final Radio97558 radio;
   final AudioItem item;

   Radio97558TrackInfoCallback(Radio97558 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   /**
    * A null trackInfo still shows dialog 2, with empty artist, album and year. The Shoutcast text
    * is always cleared and the description always comes from the item.
    */
   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.radio.removeDialog(3);
      this.radio.pendingTask = null;
      this.radio.pendingItem = null;
      this.radio.trackInfoTitle = this.item.title;
      if(trackInfo != null) {
         this.radio.trackInfoArtist = trackInfo.artist;
         this.radio.trackInfoYear = trackInfo.year;
         this.radio.trackInfoAlbum = trackInfo.album;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoYear = "";
         this.radio.trackInfoAlbum = "";
      }

      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.refreshPlaybackUi();
      this.radio.showDialog(2);
   }
}
