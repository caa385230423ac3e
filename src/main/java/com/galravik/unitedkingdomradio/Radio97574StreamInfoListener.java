package com.galravik.unitedkingdomradio;

final class Radio97574StreamInfoListener
  implements StreamInfoTask.ResolveListener {
  final Radio97574 radio;
  final AudioItem item;

  Radio97574StreamInfoListener(Radio97574 radio, AudioItem paramAudioItem) {
    this.radio = radio;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResolved(TrackInfo2 streamUrl){
    radio.showTrackInfo(item, streamUrl);
  }

  @Override
  public final void onError(String html, int code){
    // Only failure codes -3 and -1 keep the returned HTML in lastBad7Html; other codes are ignored.
    if ((code == StreamInfoTask.ERROR_NOT_STATUS_PAGE) || (code == StreamInfoTask.ERROR_REQUEST))
      radio.lastBad7Html = html;
    // The lookup is over: close the progress dialog with the error toast.
    radio.infoTask = null;
    radio.pendingItem = null;
    new Radio97574ToastTask(radio).run();
  }
}
