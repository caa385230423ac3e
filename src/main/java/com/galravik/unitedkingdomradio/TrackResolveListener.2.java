/*
 * Hands a resolved result to the radio along with its item, and keeps the HTML from some failures.
 */
package com.galravik.unitedkingdomradio;

final class TrackResolveListener implements StreamInfoTask.ResolveListener
{
  final Radio97547 radio;
  final AudioItem item;

  TrackResolveListener(Radio97547 r, AudioItem i) {
    super(); this.radio = r; this.item = i;
  }

  @Override
  public final void onResolved(TrackInfo2 info) {
    radio.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String html, int errorType) {
    // Only error types -3 and -1 store the HTML in lastBadHtml; any other error is ignored.
    if( errorType == -3
     || errorType == -1 )
      radio.lastBadHtml = html;
  }
}
