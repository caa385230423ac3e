package com.galravik.unitedkingdomradio;

/**
 * The tags of an asset or a file, as AssetInfoTask and FileInfoTask read them; "" for a missing tag.
 */
public final class TrackInfo {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";
}
