/*
 * Runnable that ends a Radio97573 track lookup without looked-up data, blanking every track field
 * but title and description before it opens dialog 2.
 */
package com.galravik.unitedkingdomradio;

final class Radio97573ShowTrackInfoTask
    implements Runnable
{

    /**
     * The activity whose pending lookup is cleared, whose fields are written and whose dialogs are
     * switched.
     */
    final Radio97573 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Same result as a null lookup in Radio97573TrackInfoCallback.
        radio.removeDialog(3);
        // The lookup is over: nothing is pending any more.
        radio.trackInfoTask = null;
        radio.pendingTrack = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The scroll offset returns to 0 on each show.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio97573ShowTrackInfoTask(Radio97573 radio97573, AudioItem audioitem)
    {
        super();
        radio = radio97573;
        item = audioitem;
    }
}
