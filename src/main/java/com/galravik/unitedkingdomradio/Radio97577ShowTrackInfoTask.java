/*
 * Runnable that ends a Radio97577 lookup with only the item's title and description and opens
 * dialog 2 after closing dialog 3.
 */
package com.galravik.unitedkingdomradio;

final class Radio97577ShowTrackInfoTask implements Runnable {
  
  final Radio97577 outer;
  final AudioItem item;
  
  Radio97577ShowTrackInfoTask(Radio97577 radio97577, AudioItem audioItem) {
  	outer = radio97577;
  	item = audioItem;
  }

  @Override
  public final void run() {
      outer.removeDialog(3);
      // Both pending fields are nulled so the finished lookup no longer counts as active.
      outer.pendingInfoTask = null;
      outer.pendingTrackInfoItem = null;
      outer.trackInfoTitle = item.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.trackInfoScrollY = 0;
      outer.showingTrackInfo = true;
      outer.showDialog(2);
  }
}
