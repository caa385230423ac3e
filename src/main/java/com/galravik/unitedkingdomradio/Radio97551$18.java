package com.galravik.unitedkingdomradio;

/** Closes the progress dialog (3) and shows the "unable to get track info" toast. */
final class Radio97551$18 extends TrackInfoErrorRunnable {

    Radio97551$18(final Radio97551 radio) {
        super(radio);
    }
}
