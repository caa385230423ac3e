package com.galravik.unitedkingdomradio;

/** Closes the progress dialog (3) and shows the "unable to get track info" toast. */
final class Radio97579$18 extends TrackInfoErrorRunnable {

    Radio97579$18(final Radio97579 radio) {
        super(radio);
    }
}
