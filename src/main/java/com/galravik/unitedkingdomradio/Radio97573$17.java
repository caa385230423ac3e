package com.galravik.unitedkingdomradio;

final class Radio97573$17
    implements Runnable
{

    final Radio97573 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Same result as a null lookup in Radio97573$16, except that updateTrackInfoDisplay runs
        // right after clearing, before the new fields and showingTrackInfo are set.
        radio.removeDialog(3);
        Radio97573.clearTrackInfo(radio);
        Radio97573.updateTrackInfoDisplay(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio97573.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio97573$17(Radio97573 radio97573, AudioItem audioitem)
    {
        super();
        radio = radio97573;
        item = audioitem;
    }
}
