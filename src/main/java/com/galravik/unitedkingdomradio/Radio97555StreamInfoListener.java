package com.galravik.unitedkingdomradio;

final class Radio97555StreamInfoListener implements StreamInfoTask.ResolveListener
{

    Radio97555StreamInfoListener(Radio97555 radio97555, AudioItem audioitem)
    {
        this$0 = radio97555;
        val$item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the failing URL; every other code is ignored.
        if (i == -3 || i == -1)
        {
            this$0.lastCheckedUrl = s;
        }
    }

    @Override
    public final void onResolved(TrackInfo2 result)
    {
        // Passes the result on with the item this listener was created for.
        this$0.showTrackInfo(val$item, result);
    }

    final Radio97555 this$0;
    final AudioItem val$item;
}
