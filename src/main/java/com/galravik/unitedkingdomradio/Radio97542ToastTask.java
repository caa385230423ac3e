package com.galravik.unitedkingdomradio;

/** Closes the progress dialog (3) and shows the "unable to get track info" toast. */
final class Radio97542ToastTask extends TrackInfoErrorRunnable {

    Radio97542ToastTask(final Radio97542 radio97542) {
        super(radio97542);
    }
}
