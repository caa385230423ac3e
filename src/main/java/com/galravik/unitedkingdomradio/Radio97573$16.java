package com.galravik.unitedkingdomradio;

final class Radio97573$16
    implements TrackInfoCallback
{

    final Radio97573 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Fields are set before refreshTrackInfoViews so the views show the new values.
        // showingTrackInfo is set before updateTrackInfoDisplay reads it.
        radio.removeDialog(3);
        Radio97573.clearTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with empty artist, album and year. Title and
        // description always come from item.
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
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio97573.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        Radio97573.updateTrackInfoDisplay(radio);
        radio.showDialog(2);
    }

    Radio97573$16(Radio97573 radio97573, AudioItem audioitem)
    {
        super();
        radio = radio97573;
        item = audioitem;
    }
}
