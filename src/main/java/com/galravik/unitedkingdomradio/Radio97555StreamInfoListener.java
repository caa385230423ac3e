/*
 * Listener for a StreamInfoTask run on one item: a resolved result is passed with the item to
 * owner.showTrackInfo, and an error may record its text in lastCheckedUrl.
 */
package com.galravik.unitedkingdomradio;

final class Radio97555StreamInfoListener implements StreamInfoTask.ResolveListener
{

    Radio97555StreamInfoListener(Radio97555 radio97555, AudioItem audioitem)
    {
        owner = radio97555;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the failing URL; every other code is ignored.
        if (i == StreamInfoTask.ERROR_NOT_STATUS_PAGE || i == StreamInfoTask.ERROR_REQUEST)
        {
            owner.lastCheckedUrl = s;
        }
    }

    @Override
    public final void onResolved(TrackInfo2 result)
    {
        // The item is the one captured at construction.
        owner.showTrackInfo(item, result);
    }

    final Radio97555 owner;
    final AudioItem item;
}
