/*
 * Shows dialog 2 for an item without a looked-up result. It removes dialog 3, clears pendingTask
 * and pendingItem, keeps only the title and description, blanks the other track fields and resets
 * the scroll position.
 */
package com.galravik.unitedkingdomradio;

final class Radio97597ShowTrackInfoTask
    implements Runnable
{

    final AudioItem item;
    final Radio97597 radio;

    Radio97597ShowTrackInfoTask(Radio97597 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingItem = null;
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
