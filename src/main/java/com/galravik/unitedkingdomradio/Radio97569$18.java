package com.galravik.unitedkingdomradio;

/** Closes the progress dialog (3) and shows the "unable to get track info" toast. */
final class Radio97569$18 extends TrackInfoErrorRunnable {

    Radio97569$18(final Radio97569 radio) {
        super(radio);
    }
}
