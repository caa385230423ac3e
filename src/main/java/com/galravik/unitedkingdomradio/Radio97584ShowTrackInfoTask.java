/*
 * Fills the activity's track-info fields from one AudioItem when there is no lookup result, then
 * opens dialog 2. Artist, album, year and shoutcast stay empty.
 */
package com.galravik.unitedkingdomradio;

final class Radio97584ShowTrackInfoTask
    implements Runnable
{

    final Radio97584 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        // The description field is filled from the item's uri.
        radio.trackInfoDescription = item.uri;
        radio.scrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio97584ShowTrackInfoTask(Radio97584 radio97584, AudioItem item)
    {
        radio = radio97584;
        this.item = item;
    }
}
