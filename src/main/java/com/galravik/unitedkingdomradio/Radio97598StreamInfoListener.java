package com.galravik.unitedkingdomradio;

final class Radio97598StreamInfoListener implements StreamInfoTask.ResolveListener {
	final Radio97598 radio;
    final AudioItem item;


    Radio97598StreamInfoListener
    (
        Radio97598 radio97598,
        AudioItem audioItem
    )
    {
        this.radio = radio97598;
        this.item = audioItem;
    }

    @Override
    public final void onResolved(TrackInfo2 info) {

        // Stream info is forwarded together with the item this listener was created for.
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String msg, int code) {
        // Only error codes -3 and -1 keep the message
        if ((code == StreamInfoTask.ERROR_NOT_STATUS_PAGE)
                || (code == StreamInfoTask.ERROR_REQUEST))
        {
            radio.lastBadHtml = msg;
        }
        // The lookup ends here: the progress dialog gives way to the error toast.
        radio.pendingTask = null;
        radio.pendingItem = null;
        new Radio97598ToastTask(radio).run();
    }
}
