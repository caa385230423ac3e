package com.galravik.unitedkingdomradio;

/** Closes the progress dialog (3) and shows the "unable to get track info" toast. */
final class Radio97577$18 extends TrackInfoErrorRunnable {

    Radio97577$18(final Radio97577 radio) {
        super(radio);
    }
}
