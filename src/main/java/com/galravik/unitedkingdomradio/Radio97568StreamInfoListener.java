package com.galravik.unitedkingdomradio;

final class Radio97568StreamInfoListener implements StreamInfoTask.ResolveListener {
    final Radio97568 radio;
    final AudioItem item;

    Radio97568StreamInfoListener(Radio97568 radio97568, AudioItem audioitem) {
        radio = radio97568;
        item = audioitem;
    }

    /**
     * Passes the originating item and the resolved result back to the radio.
     */
    @Override
    public final void onResolved(TrackInfo2 trackINFO)
    {
        Radio97568.showStreamTrackInfo(radio, item, trackINFO);
    }

    /**
     * Only codes -3 and -1 keep the stream's url in radio.lastBadHtml, so it is not asked again.
     * Every failure ends the lookup with the error toast.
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
        Radio97568.clearPendingLookup(radio);
        new Radio97568ToastTask(radio).run();
    }
}
