package com.galravik.unitedkingdomradio;

/** Closes the progress dialog (3) and shows the "unable to get track info" toast. */
final class Radio97550$18 extends TrackInfoErrorRunnable {

    Radio97550$18(final Radio97550 radio) {
        super(radio);
    }
}
