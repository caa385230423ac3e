package com.galravik.unitedkingdomradio;

/** Closes the progress dialog (3) and shows the "unable to get track info" toast. */
final class Radio97575$18 extends TrackInfoErrorRunnable {

    Radio97575$18(final Radio97575 radio) {
        super(radio);
    }
}
