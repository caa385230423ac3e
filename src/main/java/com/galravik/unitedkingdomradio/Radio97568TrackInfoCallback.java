/*
 * Receives the result of a track info lookup for one item, fills the radio's track info fields and
 * shows dialog 2. The item supplies the title and description; the result supplies only artist,
 * album and year.
 */
package com.galravik.unitedkingdomradio;

final class Radio97568TrackInfoCallback
    implements TrackInfoCallback
{
    final Radio97568 radio;
    final AudioItem item;

    /**
     * Dialog 3 is removed before dialog 2 is shown. With null track info, artist, album and year
     * are blanked. The Shoutcast field is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio97568.clearPendingLookup(radio);
        radio.trackInfoTitle = item.title;
        if (trackinfo != null)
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
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio97568.scrollTrackInfoToTop(radio);
        radio.showingTrackInfo = true;
        // This call comes after the fields are set, just before showDialog(2), whereas the show
        // task calls it before setting any field.
        Radio97568.refreshBeforeTrackInfo(radio);
        radio.showDialog(2);
    }

    Radio97568TrackInfoCallback(Radio97568 radio97568, AudioItem audioitem)
    {
        radio = radio97568;
        item = audioitem;
    }
}
