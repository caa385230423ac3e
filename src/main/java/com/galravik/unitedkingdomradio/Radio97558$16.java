package com.galravik.unitedkingdomradio;

final class Radio97558$16 implements TrackInfoCallback {
   final Radio97558 radio;
   final AudioItem item;

   Radio97558$16(Radio97558 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   /**
    * A null trackInfo still shows dialog 2, with empty artist, track title and album. The comment
    * is always cleared and the description always comes from the item.
    */
   @Override
   public final void onDetailsLoaded(TrackInfo trackInfo) {
      this.radio.removeDialog(3);
      Radio97558.access$5200(this.radio);
      this.radio.infoTitle = this.item.title;
      if(trackInfo != null) {
         this.radio.infoArtist = trackInfo.artist;
         this.radio.infoTrackTitle = trackInfo.title;
         this.radio.infoAlbum = trackInfo.album;
      } else {
         this.radio.infoArtist = "";
         this.radio.infoTrackTitle = "";
         this.radio.infoAlbum = "";
      }

      this.radio.infoComment = "";
      this.radio.infoDescription = this.item.description;
      Radio97558.access$5000(this.radio);
      this.radio.showingTrackInfo = true;
      Radio97558.access$5400(this.radio);
      this.radio.showDialog(2);
   }
}
