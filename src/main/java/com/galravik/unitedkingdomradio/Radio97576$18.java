package com.galravik.unitedkingdomradio;

/** Closes the progress dialog (3) and shows the "unable to get track info" toast. */
final class Radio97576$18 extends TrackInfoErrorRunnable {

    Radio97576$18(final Radio97576 radio) {
        super(radio);
    }
}
