package com.galravik.unitedkingdomradio;

/** Closes the progress dialog (3) and shows the "unable to get track info" toast. */
final class Radio97542$18 extends TrackInfoErrorRunnable {

    Radio97542$18(final Radio97542 radio97542) {
        super(radio97542);
    }
}
