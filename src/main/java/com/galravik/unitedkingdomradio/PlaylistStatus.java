package com.galravik.unitedkingdomradio;

/**
 * The state of a station's playlist as its PlaylistManager reports it. Stored and broadcast by name(),
 * so the constants keep their names.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
