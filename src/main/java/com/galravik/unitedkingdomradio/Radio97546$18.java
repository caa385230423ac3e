package com.galravik.unitedkingdomradio;

/** Closes the progress dialog (3) and shows the "unable to get track info" toast. */
final class Radio97546$18 extends TrackInfoErrorRunnable {

    Radio97546$18(final Radio97546 radio) {
        super(radio);
    }
}
