/*
 * Connects StreamInfoTask.ResolveListener to Radio97575 for one item: a resolved TrackInfo2 goes
 * to showTrackInfo along with that item, and onError can only change lastBadUrl.
 */
package com.galravik.unitedkingdomradio;

final class Radio97575StreamInfoListener implements StreamInfoTask.ResolveListener {
    final Radio97575        radio;
    final AudioItem        item;

    @Override
    public final void
    onResolved(TrackInfo2 paramFileInfo)
    {
       // The captured item is passed along so that showTrackInfo knows which entry the result
       // belongs to.
       radio.showTrackInfo(item, paramFileInfo);
    }

    @Override
    public final void
    onError(String url, int code)
    {
       // Only codes -3 and -1 record the failing URL in lastBadUrl; other error codes are ignored.
       if (code == StreamInfoTask.ERROR_NOT_STATUS_PAGE || code == StreamInfoTask.ERROR_REQUEST)
       {
          radio.lastBadUrl = url;
       }
    }

    Radio97575StreamInfoListener(Radio97575 paramRadio, AudioItem paramAudioItem)
    {
       radio = paramRadio;
       item = paramAudioItem;
    }
}
