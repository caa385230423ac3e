package com.galravik.unitedkingdomradio;

final class Radio97555$15 implements TrackLookup.Listener
{

    Radio97555$15(Radio97555 radio97555, AudioItem audioitem)
    {
        this$0 = radio97555;
        val$item = audioitem;
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only status codes -3 and -1 keep their message; every other code is ignored.
        if (i == -3 || i == -1)
        {
            this$0.lastStatusMessage = s;
        }
    }

    @Override
    public final void onResult(TrackLookupResult result)
    {
        // Passes the result on with the item this listener was created for.
        Radio97555.access$3100(this$0, val$item, result);
    }

    final Radio97555 this$0;
    final AudioItem val$item;
}
