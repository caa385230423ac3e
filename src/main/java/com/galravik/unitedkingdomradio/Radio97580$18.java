package com.galravik.unitedkingdomradio;

/** Closes the progress dialog (3) and shows the "unable to get track info" toast. */
final class Radio97580$18 extends TrackInfoErrorRunnable {

    Radio97580$18(final Radio97580 radio) {
        super(radio);
    }
}
