package com.galravik.unitedkingdomradio;

// receives the track info, or the URL that could not be handled, from StreamInfoTask
final class Radio97562StreamInfoListener implements StreamInfoTask.ResolveListener {
  final Radio97562 radio; // reference to parent Radio97562 object
  final AudioItem item;

  Radio97562StreamInfoListener(Radio97562 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  } // end Radio97562StreamInfoListener
  @Override
  public final void onResolved(TrackInfo2 shoutcastTrackInfo) {
    radio.showTrackInfo(item, shoutcastTrackInfo);
  } // end track info retrieved callback
  @Override
  public final void onError(String textReceived, int status) {
    // Only statuses -3 and -1 keep the received text. Other errors are dropped, and lastBadHtml
    // keeps its previous value.
    if (status == StreamInfoTask.ERROR_NOT_STATUS_PAGE || status == StreamInfoTask.ERROR_REQUEST) {
      radio.lastBadHtml = textReceived;
    } // end if status is one whose text is kept
  } // end track info read error callback
} // end Radio97562StreamInfoListener class
