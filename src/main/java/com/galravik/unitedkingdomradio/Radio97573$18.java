package com.galravik.unitedkingdomradio;

/** Closes the progress dialog (3) and shows the "unable to get track info" toast. */
final class Radio97573$18 extends TrackInfoErrorRunnable {

    Radio97573$18(final Radio97573 radio) {
        super(radio);
    }
}
