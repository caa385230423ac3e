package com.galravik.unitedkingdomradio;

/** Closes the progress dialog (3) and shows the "unable to get track info" toast. */
final class Radio97544$18 extends TrackInfoErrorRunnable {

    Radio97544$18(final Radio97544 radio) {
        super(radio);
    }
}
