package com.galravik.unitedkingdomradio;

/** Closes the progress dialog (3) and shows the "unable to get track info" toast. */
final class Radio97566$18 extends TrackInfoErrorRunnable {

    Radio97566$18(final Radio97566 radio) {
        super(radio);
    }
}
