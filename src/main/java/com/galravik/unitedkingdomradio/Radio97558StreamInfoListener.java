package com.galravik.unitedkingdomradio;

/**
 * Receives the stream resolution result for one AudioItem and passes its track info on to the
 * radio.
 */
final class Radio97558StreamInfoListener implements StreamInfoTask.ResolveListener {
   final Radio97558 radio;
   final AudioItem item;

   Radio97558StreamInfoListener(Radio97558 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onResolved(TrackInfo2 trackInfo) {
      this.radio.showTrackInfo(this.item, trackInfo);
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 store the failing URL on the radio; other codes are ignored.
      if(code == StreamInfoTask.ERROR_NOT_STATUS_PAGE || code == StreamInfoTask.ERROR_REQUEST) {
         this.radio.lastBadHtml = message;
      }

   }
}
