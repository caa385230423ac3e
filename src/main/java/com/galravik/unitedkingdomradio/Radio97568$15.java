package com.galravik.unitedkingdomradio;

final class Radio97568$15 implements TrackResolver.ResolveListener {
    final Radio97568 radio;
    final AudioItem item;

    Radio97568$15(Radio97568 radio97568, AudioItem audioitem) {
        radio = radio97568;
        item = audioitem;
    }

    /**
     * Passes the originating item and the resolved result back to the radio.
     */
    @Override
    public final void onResolved(TrackResult trackINFO)
    {
        Radio97568.access$3100(radio, item, trackINFO);
    }

    /**
     * Only codes -3 and -1 keep the message text in radio.lastBadHtml. All other codes are
     * dropped.
     */
    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
            default:
                break;

            case -3:
            case -1:
                radio.lastBadHtml = s;
                break;
        }
    }
}
