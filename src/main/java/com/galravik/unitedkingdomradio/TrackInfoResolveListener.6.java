/*
 * On a resolve, passes the item and the result to showTrackInfo. On error, codes -3 and -1 store
 * the message in lastBadHtml, and other codes are ignored.
 */
package com.galravik.unitedkingdomradio;

final class TrackInfoResolveListener implements StreamInfoTask.ResolveListener {
  TrackInfoResolveListener(Radio97592 radio,
      AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  final Radio97592 radio;
  final AudioItem item;

  @Override
  public final void onResolved(TrackInfo2 result) {
    radio.showTrackInfo(item, result);
  }
  @Override
  public final void onError(String defaultErrorMessage, int errorCode) {
    if (errorCode == -3 ||
        errorCode == -1) {
      radio.lastBadHtml = defaultErrorMessage;
    }
  }
}
