/*
 * Copies a tag lookup's artist, album and year into the Radio97546 activity's track-info fields,
 * or empties them when the result is null, then shows dialog 2.
 */
package com.galravik.unitedkingdomradio;

 final class Radio97546TrackInfoCallback implements TrackInfoCallback {
   final Radio97546 radio;
   final AudioItem audio_item;
   
   Radio97546TrackInfoCallback(Radio97546 radio, AudioItem i) {
     this.radio = radio;
     this.audio_item = i;
   }

   @Override
   public void onTrackInfo(TrackInfo ti) {
     radio.removeDialog(3);
     radio.infoTask = null;
     radio.trackInfoItem = null;
     // Title and description always come from the item, whatever the result; the shoutcast field
     // is always emptied.
     radio.trackInfoTitle = audio_item.title;
     if (ti != null) {
       radio.trackInfoArtist = ti.artist;
       radio.trackInfoAlbum = ti.album;
       radio.trackInfoYear = ti.year;
     } else {
       radio.trackInfoArtist = "";
       radio.trackInfoAlbum = "";
       radio.trackInfoYear = "";
     }
     radio.trackInfoShoutcast = "";
     radio.trackInfoDescription = audio_item.description;
     radio.trackInfoScrollY = 0;
     radio.showingTrackInfo = true;
     radio.showDialog(2);
   }
 }
