package com.galravik.unitedkingdomradio;

/** Closes the progress dialog (3) and shows the "unable to get track info" toast. */
final class Radio97583$18 extends TrackInfoErrorRunnable {

    Radio97583$18(final Radio97583 radio) {
        super(radio);
    }
}
