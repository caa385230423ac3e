package com.galravik.unitedkingdomradio;

/**
 * The values of a SHOUTcast server's /7.html status page, as StreamInfoTask reads them:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 */
public final class TrackInfo2 {
    private static final TrackInfo2 EMPTY = new TrackInfo2();

    public int currentListeners;
    /** Non-zero while the server has a source (online). */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** In kbit/s. */
    public int bitrate;
    public String songTitle = "";

    /** Never null. */
    public String getSongTitle() {
        return songTitle;
    }

    /** The shared "no info" value; activities compare with it by identity. */
    public static TrackInfo2 empty() {
        return EMPTY;
    }
}
