package com.galravik.unitedkingdomradio;

/** Closes the progress dialog (3) and shows the "unable to get track info" toast. */
final class Radio97567$18 extends TrackInfoErrorRunnable {

    Radio97567$18(final Radio97567 radio) {
        super(radio);
    }
}
