/*
 * Callback that ends a Radio97577 lookup by clearing its pending fields, filling the track-info
 * fields from the item and the result, and opening dialog 2.
 */
package com.galravik.unitedkingdomradio;

final class Radio97577TrackInfoCallback implements TrackInfoCallback {

  final Radio97577 outer;
  final AudioItem item;

  Radio97577TrackInfoCallback(Radio97577 radio97577, AudioItem audioItem) {
  	outer = radio97577;
		item = audioItem;
	}

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.pendingInfoTask = null;
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        // Artist, album and year are copied only from a non-null result; null blanks them.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast is blanked on both paths, and the description comes from the item.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
      }
   }
