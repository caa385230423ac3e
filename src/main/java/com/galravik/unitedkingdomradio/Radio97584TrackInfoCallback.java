package com.galravik.unitedkingdomradio;

final class Radio97584TrackInfoCallback
    implements TrackInfoCallback
{

    final Radio97584 radio;
    final AudioItem item;

    /**
     * Artist, album and year are cleared when trackinfo is null, and the comment is always
     * cleared. Every info field is set before the scroll position is reset, and dialog 3 is removed
     * before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        if (trackinfo != null) {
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
        radio.trackInfoDescription = item.uri;
        radio.scrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio97584TrackInfoCallback(Radio97584 radio97584, AudioItem item)
    {
        radio = radio97584;
        this.item = item;
    }
}
