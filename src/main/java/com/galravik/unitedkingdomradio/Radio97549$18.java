package com.galravik.unitedkingdomradio;

/** Closes the progress dialog (3) and shows the "unable to get track info" toast. */
final class Radio97549$18 extends TrackInfoErrorRunnable {

    Radio97549$18(final Radio97549 radio) {
        super(radio);
    }
}
