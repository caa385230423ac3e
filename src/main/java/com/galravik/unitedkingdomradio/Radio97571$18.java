package com.galravik.unitedkingdomradio;

/** Closes the progress dialog (3) and shows the "unable to get track info" toast. */
final class Radio97571$18 extends TrackInfoErrorRunnable {

    Radio97571$18(final Radio97571 radio) {
        super(radio);
    }
}
