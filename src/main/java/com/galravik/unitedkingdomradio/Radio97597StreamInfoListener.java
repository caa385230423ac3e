/*
 * Receives the outcome of a StreamInfoTask lookup for one AudioItem. On success it passes the
 * TrackInfo2 and that item to showTrackInfoDialog on Radio97597. On error it may record the
 * failing URL.
 */
package com.galravik.unitedkingdomradio;

final class Radio97597StreamInfoListener
    implements StreamInfoTask.ResolveListener
{

    final Radio97597 radio;
    final AudioItem item;

    Radio97597StreamInfoListener(Radio97597 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onResolved(TrackInfo2 trackinfo2)
    {
        // Uses the item given at construction, not any later selection.
        radio.showTrackInfoDialog(item, trackinfo2);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 record the URL. Other error codes are ignored.
        if (code == StreamInfoTask.ERROR_NOT_STATUS_PAGE || code == StreamInfoTask.ERROR_REQUEST)
            radio.lastBadUrl = url;
    }
}
