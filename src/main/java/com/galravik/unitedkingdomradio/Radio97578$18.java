package com.galravik.unitedkingdomradio;

/** Closes the progress dialog (3) and shows the "unable to get track info" toast. */
final class Radio97578$18 extends TrackInfoErrorRunnable {

    Radio97578$18(final Radio97578 radio) {
        super(radio);
    }
}
