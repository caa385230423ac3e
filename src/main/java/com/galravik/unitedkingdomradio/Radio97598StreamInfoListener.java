package com.galravik.unitedkingdomradio;

final class Radio97598StreamInfoListener implements StreamInfoTask.ResolveListener {
	final Radio97598 this$0;
    final AudioItem val$item;


    Radio97598StreamInfoListener
    (
        Radio97598 radio97598,
        AudioItem audioItem
    )
    {
        this.this$0 = radio97598;
        this.val$item = audioItem;
    }

    @Override
    public final void onResolved(TrackInfo2 info) {

        // Stream info is forwarded together with the item this listener was created for.
        this$0.showTrackInfo(val$item, info);
    }

    @Override
    public final void onError(String msg, int code) {
        // Only error codes -3 and -1 keep the message
        if ((code == -3)
                || (code == -1))
        {
            this$0.lastBadHtml = msg;
        }
        // The lookup ends here: the progress dialog gives way to the error toast.
        this$0.pendingTask = null;
        this$0.pendingItem = null;
        new Radio97598ToastTask(this$0).run();
    }
}
