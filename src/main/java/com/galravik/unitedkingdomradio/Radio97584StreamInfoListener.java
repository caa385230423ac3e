package com.galravik.unitedkingdomradio;

final class Radio97584StreamInfoListener
    implements StreamInfoTask.ResolveListener
{

    final Radio97584 this$0;
    final AudioItem val$item;

    @Override
    public final void onResolved(TrackInfo2 trackinfo2)
    {
        this$0.showTrackInfo(val$item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the address in lastBadHtml; all other codes are
        // dropped.
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = s;
        }
    }

    Radio97584StreamInfoListener(Radio97584 radio97584, AudioItem item)
    {
        this$0 = radio97584;
        val$item = item;
    }
}
