/*
 * Callback that receives a track lookup result for one item and moves it into Radio97573's
 * track-info fields, closing dialog 3 and opening dialog 2 once the lookup state is cleared.
 */
package com.galravik.unitedkingdomradio;

final class Radio97573TrackInfoCallback
    implements TrackInfoCallback
{

    final Radio97573 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Fields are set before showDialog(2) so the dialog shows the new values.
        radio.removeDialog(3);
        // The lookup is over: nothing is pending any more.
        radio.trackInfoTask = null;
        radio.pendingTrack = null;
        radio.trackInfoTitle = item.title;
        // With a result, artist, album and year are copied from it; with null they become empty
        // strings, and dialog 2 opens in both cases.
        if(trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Shoutcast text is always blanked here, and the description always comes from the item
        // rather than the result.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio97573TrackInfoCallback(Radio97573 radio97573, AudioItem audioitem)
    {
        super();
        radio = radio97573;
        item = audioitem;
    }
}
