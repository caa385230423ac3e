package com.galravik.unitedkingdomradio;

/** Closes the progress dialog (3) and shows the "unable to get track info" toast. */
final class Radio97570$18 extends TrackInfoErrorRunnable {

    Radio97570$18(final Radio97570 radio) {
        super(radio);
    }
}
