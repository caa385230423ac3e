/*
 * Runnable that ends a track lookup with only the item's own data: it closes dialog 3, clears the
 * pending lookup and refreshes state through Radio97568's static helpers, then fills the
 * track-info fields and opens dialog 2.
 */
package com.galravik.unitedkingdomradio;

final class Radio97568ShowTrackInfoTask
    implements Runnable
{
    final Radio97568 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio97568.clearPendingLookup(radio);
        Radio97568.refreshBeforeTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so values from an earlier lookup do not
        // carry over.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio97568.scrollTrackInfoToTop(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio97568ShowTrackInfoTask(Radio97568 radio97568, AudioItem audioitem)
    {
        radio = radio97568;
        item = audioitem;
    }
}
