package com.galravik.unitedkingdomradio;

final class Radio97583$15 implements StreamInfoTask.Listener {
   final Radio97583 radio;
   final AudioItem item;

   Radio97583$15(Radio97583 radio97583, AudioItem iStream) {
      this.radio = radio97583;
      this.item = iStream;
   }

   @Override
   public final void onTrackResult(TrackResult trackResult) {
      Radio97583.access$3100(this.radio, this.item, trackResult);
   }

   @Override
   public final void onStatus(String str, int i) {
      // Only status codes -3 and -1 store the message in lastErrorMessage. Any other code leaves
      // it unchanged.
      if(i == -3 || i == -1) {
         this.radio.lastErrorMessage = str;
      }

   }
}
