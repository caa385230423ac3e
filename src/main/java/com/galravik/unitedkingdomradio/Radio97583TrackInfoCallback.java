/*
 * Receives a track-info lookup result for one item. It removes dialog 3 and clears trackInfoTask
 * and pendingTrackInfoItem. It then sets the title and description from the item, takes artist,
 * year and album from the result, blanks the shoutcast field and resets the scroll position before
 * dialog 2 opens.
 */
package com.galravik.unitedkingdomradio;

final class Radio97583TrackInfoCallback implements TrackInfoCallback {
   final Radio97583 radio;
   final AudioItem item;

   Radio97583TrackInfoCallback(Radio97583 radio97583, AudioItem iStream) {
      this.radio = radio97583;
      this.item = iStream;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.radio.removeDialog(3);
      this.radio.trackInfoTask = null;
      this.radio.pendingTrackInfoItem = null;
      this.radio.trackInfoTitle = this.item.title;
      // A null trackInfo still opens dialog 2, with the title and description but a blank artist,
      // album and year.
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
      // syncUiWithService runs only after every track field and showingTrackInfo are set, so it
      // sees the final state, and it runs before showDialog(2).
      this.radio.syncUiWithService();
      this.radio.showDialog(2);
   }
}
