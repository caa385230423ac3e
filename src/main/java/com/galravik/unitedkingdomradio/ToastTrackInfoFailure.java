package com.galravik.unitedkingdomradio;

/** Closes the progress dialog (3) and shows the "unable to get track info" toast. */
final class ToastTrackInfoFailure extends TrackInfoErrorRunnable {

    ToastTrackInfoFailure(final Radio97545 radio) {
        super(radio);
    }
}
