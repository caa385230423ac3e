/*
 * Receives the outcome of a StreamInfoTask lookup for one item. On success the TrackInfo2 goes to
 * outer.showTrackInfo; a failure changes nothing but lastBadUrl.
 */
package com.galravik.unitedkingdomradio;

final class Radio97544StreamInfoListener implements StreamInfoTask.ResolveListener {

  final Radio97544 outer;
  final AudioItem item;

  @Override
  public final void onResolved(TrackInfo2 result) {
    // Uses the item captured at construction, not outer.pendingItem.
    outer.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String name, int errorCode) {
      // Only codes -3 and -1 record the name as lastBadUrl; other error codes are ignored.
      if (errorCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE || errorCode == StreamInfoTask.ERROR_REQUEST) {
        outer.lastBadUrl = name;
      }
  }

  Radio97544StreamInfoListener(final Radio97544 radio97544, AudioItem item2) {
      this.outer = radio97544;
      item = item2;
  }
}
