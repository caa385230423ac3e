package com.galravik.unitedkingdomradio;

/** Closes the progress dialog (3) and shows the "unable to get track info" toast. */
final class TrackInfoErrorTask extends TrackInfoErrorRunnable {

    TrackInfoErrorTask(final Radio97548 radio) {
        super(radio);
    }
}
