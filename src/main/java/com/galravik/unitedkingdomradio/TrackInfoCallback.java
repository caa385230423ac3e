package com.galravik.unitedkingdomradio;

/**
 * Receives the tags of an asset or a file on the UI thread; info is null when they could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
