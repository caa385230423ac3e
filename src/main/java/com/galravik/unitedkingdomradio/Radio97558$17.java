package com.galravik.unitedkingdomradio;

final class Radio97558$17 implements Runnable {
   final Radio97558 radio;
   final AudioItem item;

   Radio97558$17(Radio97558 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   /**
    * Shows the same dialog 2 as Radio97558$16 but with only the item's title and description. The
    * track fields are blanked so no values from an earlier item remain.
    */
   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Radio97558.access$5200(this.radio);
      Radio97558.access$5400(this.radio);
      this.radio.infoTitle = this.item.title;
      this.radio.infoArtist = "";
      this.radio.infoTrackTitle = "";
      this.radio.infoAlbum = "";
      this.radio.infoComment = "";
      this.radio.infoDescription = this.item.description;
      Radio97558.access$5000(this.radio);
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
