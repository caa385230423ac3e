package com.galravik.unitedkingdomradio;

/** How a station plays its items. */
public enum PlayerType {
    STREAM
}
