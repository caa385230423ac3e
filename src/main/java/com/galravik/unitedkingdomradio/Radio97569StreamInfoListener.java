/*
 * Routes a stream info lookup for one item back to Radio97569: a resolved result goes to
 * showTrackInfo together with that item.
 */
package com.galravik.unitedkingdomradio;

final class Radio97569StreamInfoListener
  implements StreamInfoTask.ResolveListener
{
  final Radio97569 radio;
  final AudioItem item;

  Radio97569StreamInfoListener(Radio97569 paramRadio97569, AudioItem paramAudioItem)
  {
    this.radio = paramRadio97569;
    this.item = paramAudioItem;
  }

  /**
   * An error here removes no dialog and shows no toast; it only may record the text.
   */
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 record the URL. Other codes leave lastFailedUrl unchanged.
    if ((paramInt == StreamInfoTask.ERROR_NOT_STATUS_PAGE) || (paramInt == StreamInfoTask.ERROR_REQUEST))
      this.radio.lastFailedUrl = paramString;
  }

  @Override
  public final void onResolved(TrackInfo2 paramTrackInfo2)
  {
    this.radio.showTrackInfo(this.item, paramTrackInfo2);
  }
}
