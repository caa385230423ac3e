/*
 * Carries one AudioItem through a stream-info lookup. A resolved result goes with that item to the
 * activity's showTrackInfo, and an error only touches lastBadHtml.
 */
package com.galravik.unitedkingdomradio;

final class Radio97584StreamInfoListener
    implements StreamInfoTask.ResolveListener
{

    final Radio97584 radio;
    final AudioItem item;

    @Override
    public final void onResolved(TrackInfo2 trackinfo2)
    {
        // The item passed on is the one captured at construction, not one read from the activity.
        radio.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only error codes -3 and -1 keep the address in lastBadHtml; all other codes are
        // dropped.
        if (code == StreamInfoTask.ERROR_NOT_STATUS_PAGE || code == StreamInfoTask.ERROR_REQUEST) {
            radio.lastBadHtml = url;
        }
    }

    Radio97584StreamInfoListener(Radio97584 radio97584, AudioItem item)
    {
        radio = radio97584;
        this.item = item;
    }
}
