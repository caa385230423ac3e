package com.galravik.unitedkingdomradio;

/** Closes the progress dialog (3) and shows the "unable to get track info" toast. */
final class Radio97552$18 extends TrackInfoErrorRunnable {

    Radio97552$18(final Radio97552 radio) {
        super(radio);
    }
}
