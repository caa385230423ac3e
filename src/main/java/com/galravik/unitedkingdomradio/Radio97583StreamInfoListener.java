package com.galravik.unitedkingdomradio;

final class Radio97583StreamInfoListener implements StreamInfoTask.ResolveListener {
   final Radio97583 radio;
   final AudioItem item;

   Radio97583StreamInfoListener(Radio97583 radio97583, AudioItem iStream) {
      this.radio = radio97583;
      this.item = iStream;
   }

   @Override
   public final void onResolved(TrackInfo2 trackResult) {
      this.radio.showTrackInfo(this.item, trackResult);
   }

   @Override
   public final void onError(String url, int code) {
      // Only status codes -3 and -1 store the message in lastBadHtml. Any other code leaves
      // it unchanged.
      if(code == StreamInfoTask.ERROR_NOT_STATUS_PAGE || code == StreamInfoTask.ERROR_REQUEST) {
         this.radio.lastBadHtml = url;
      }
      // The lookup is over: close the progress dialog with the error toast.
      this.radio.trackInfoTask = null;
      this.radio.pendingTrackInfoItem = null;
      new Radio97583ToastTask(this.radio).run();

   }
}
