package com.galravik.unitedkingdomradio;

final class Radio97568$17
    implements Runnable
{
    final Radio97568 radio;
    final AudioItem item;

    /**
     * This is the same display as the track info callback, but without track data. Artist, album,
     * year and Shoutcast are always empty here.
     */
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio97568.access$5200(radio);
        Radio97568.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio97568.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio97568$17(Radio97568 radio97568, AudioItem audioitem)
    {
        radio = radio97568;
        item = audioitem;
    }
}
