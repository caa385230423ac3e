/*
 * Receives a track-info lookup result for one item. It removes dialog 3, clears pendingTask and
 * pendingItem, fills trackTitle and trackDescription from the item and the other track fields from
 * the result, then resets the scroll position and shows dialog 2.
 */
package com.galravik.unitedkingdomradio;

final class Radio97597TrackInfoCallback
    implements TrackInfoCallback
{

    final AudioItem item;
    final Radio97597 radio;

    Radio97597TrackInfoCallback(Radio97597 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingItem = null;
        radio.trackTitle = item.title;
        // A null result blanks artist, album and year to empty strings, so the dialog shows only
        // the title and description.
        if (trackinfo != null)
        {
            radio.trackArtist = trackinfo.artist;
            radio.trackAlbum = trackinfo.album;
            radio.trackYear = trackinfo.year;
        } else
        {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
