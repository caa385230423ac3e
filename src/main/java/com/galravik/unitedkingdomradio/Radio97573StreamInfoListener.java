/*
 * Listener for a stream lookup on one item that hands a resolved result to
 * Radio97573.showTrackInfo with that item.
 */
package com.galravik.unitedkingdomradio;

final class Radio97573StreamInfoListener
    implements StreamInfoTask.ResolveListener
{

    final Radio97573 radio;
    final AudioItem item;

    @Override
    public final void onResolved(TrackInfo2 trackresult)
    {
        radio.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only these two codes keep the string in lastBadHtml; any other code leaves it unchanged,
        // and no field or dialog is touched here.
        if(code == StreamInfoTask.ERROR_NOT_STATUS_PAGE || code == StreamInfoTask.ERROR_REQUEST)
            radio.lastBadHtml = url;
    }

    Radio97573StreamInfoListener(Radio97573 radio97573, AudioItem audioitem)
    {
        super();
        radio = radio97573;
        item = audioitem;
    }
}
