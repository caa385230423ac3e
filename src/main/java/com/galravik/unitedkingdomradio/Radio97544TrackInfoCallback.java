/*
 * Fills the owning Radio97544's track-info fields when a tag lookup returns, then shows dialog 2;
 * a null result leaves artist, album and year empty.
 */
package com.galravik.unitedkingdomradio;

final class Radio97544TrackInfoCallback implements TrackInfoCallback {

  final Radio97544 outer;
  final AudioItem item;

  @Override
  public final void onTrackInfo(TrackInfo newTrackInfo) {
      outer.removeDialog(3);
      outer.pendingTask = null;
      outer.pendingItem = null;
      outer.infoTitle = item.title;
      // Title and description always come from the item itself; only these three fields depend on
      // the result.
      if (newTrackInfo != null) {
          outer.infoArtist = newTrackInfo.artist;
          outer.infoAlbum = newTrackInfo.album;
          outer.infoYear = newTrackInfo.year;
      } else {
          outer.infoArtist = "";
          outer.infoAlbum = "";
          outer.infoYear = "";
      }
      outer.infoShoutcast = "";
      outer.infoDescription = item.description;
      outer.trackInfoScrollY = 0;
      outer.showingTrackInfo = true;
      outer.showDialog(2);
  }

  Radio97544TrackInfoCallback(final Radio97544 radio97544, AudioItem item2) {
      this.outer = radio97544;
      item = item2;
  }
}
