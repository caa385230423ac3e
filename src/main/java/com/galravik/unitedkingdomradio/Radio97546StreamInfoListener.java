/*
 * Routes a StreamInfoTask result for one captured item to Radio97546. Success calls showTrackInfo,
 * and a failure may remember the url in lastBadHtml.
 */
package com.galravik.unitedkingdomradio;

 final class Radio97546StreamInfoListener implements StreamInfoTask.ResolveListener {
   final Radio97546 radio;
   final AudioItem audio_item;
   
   Radio97546StreamInfoListener(Radio97546 radio, AudioItem item) {
     this.radio = radio;
     this.audio_item = item;
   }

   @Override
   public void onResolved(TrackInfo2 track_info) {
     // audio_item is fixed at construction, so the result is shown for the item the lookup began
     // with.
     radio.showTrackInfo(audio_item, track_info);
   }

   @Override
   public void onError(String url, int errorCode) {
     // Only error codes -3 and -1 keep the url in lastBadHtml; other failures are dropped.
     if (errorCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE || errorCode == StreamInfoTask.ERROR_REQUEST) {
       radio.lastBadHtml = url;
     }
   }
 }
