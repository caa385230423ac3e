package com.galravik.unitedkingdomradio;

/** Closes the progress dialog (3) and shows the "unable to get track info" toast. */
final class Radio97574$18 extends TrackInfoErrorRunnable {

    Radio97574$18(final Radio97574 radio) {
        super(radio);
    }
}
