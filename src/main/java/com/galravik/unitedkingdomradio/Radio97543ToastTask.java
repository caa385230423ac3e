package com.galravik.unitedkingdomradio;

/** Closes the progress dialog (3) and shows the "unable to get track info" toast. */
final class Radio97543ToastTask extends TrackInfoErrorRunnable {

    Radio97543ToastTask(final Radio97543 radio) {
        super(radio);
    }
}
